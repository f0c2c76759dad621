package com.ixtavel.pianostars.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixtavel.pianostars.LocalApp
import com.ixtavel.pianostars.data.Badge
import com.ixtavel.pianostars.music.FollowScorer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// cheer words and emoji
private val PRAISE = listOf("Yay!", "Great!", "Super!", "Nice!", "Wow!", "Yes!", "Cool!")
private val PRAISE_EMOJI = listOf(
    "\uD83C\uDF89", "\uD83C\uDF1F", "\uD83D\uDC4F", "\uD83D\uDE04", "\uD83D\uDE80", "\uD83D\uDC96", "\uD83E\uDD84"
)

@Composable
fun PracticeScreen(spec: PracticeSpec, onBack: () -> Unit, onNext: (() -> Unit)?, autoStart: Boolean = false, previewIndex: Int = 0) {
    val app = LocalApp.current
    val progress = app.store.state.value
    val scope = rememberCoroutineScope()

    // whether the intro card has been dismissed
    val started = remember { mutableStateOf(autoStart) }
    // -1 = practise the whole lesson, else the index of a single phrase
    val part = remember { mutableStateOf(-1) }
    // bump to restart the practice pass
    var attempt by remember { mutableStateOf(0) }

    // notes of the selected part (or the whole lesson)
    val notes = remember(part.value) { if (part.value < 0) spec.phrases.flatten() else spec.phrases[part.value] }

    // waits for the kid's right key, then moves on
    val scorer = remember(part.value, attempt) { FollowScorer(notes) }
    // player's position in `notes`; the first pass may start at previewIndex, later passes start at 0
    val idx = remember(part.value, attempt) { mutableStateOf(if (attempt == 0) previewIndex else 0) }
    // Demo playback state: the note the demo is on (-1 = not demoing), whether its key is down,
    // and the coroutine to cancel.
    val demoIdx = remember { mutableStateOf(-1) }
    val demoKeyDown = remember { mutableStateOf(false) }
    val demoJob = remember { mutableStateOf<Job?>(null) }
    val feedback = remember { mutableStateOf("") }
    val feedbackGood = remember { mutableStateOf(true) }
    val wiggle = remember { mutableStateOf(0) }
    val heard = remember { mutableStateOf<Int?>(null) }
    val level = remember { mutableStateOf(0f) }
    // room mic on/off
    var listening by remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Pair<Int, List<Badge>>?>(null) } // stars, new badges
    val partDone = remember { mutableStateOf<Int?>(null) }   // part just completed (null = none)
    var slow by remember { mutableStateOf(false) }
    // The start time resets with each part or attempt, so handleNote times only the current pass.
    val startTime = remember(part.value, attempt) { System.currentTimeMillis() }
    val bpm = if (slow) (spec.bpm * 0.65f).toInt() else spec.bpm

    // Absolute note-start index of each phrase (cumulative), so a global index maps to its phrase.
    val phraseStart = remember {
        // The list holds one start per phrase plus the end of the last one.
        val s = ArrayList<Int>(spec.phrases.size + 1)
        var acc = 0
        s.add(acc)
        for (p in spec.phrases) { acc += p.size; s.add(acc) }
        s
    }
    // live position: during demo playback follow the demoed note, else the player's note.
    val live = if (demoIdx.value >= 0) demoIdx.value else idx.value
    // phrase to show: the picked part, or in "All" the phrase the live position sits in.
    val shownIdx = if (part.value < 0) (phraseStart.indexOfLast { it <= live }.coerceIn(0, spec.phrases.lastIndex)) else part.value
    val shownNotes = spec.phrases[shownIdx]
    // live position relative to the start of the shown phrase
    val shownStart = if (part.value < 0) live - phraseStart[shownIdx] else live

    // This runs once per entry to the screen, not on part changes or restarts.
    LaunchedEffect(Unit) {
        // pre-render every note used in the lesson once
        app.synth.warmUp(spec.phrases.flatten().map { it.midi }.toSet())
        app.say(spec.intro)
    }

    // Note handler kept in a one-slot array so the mic callback (started once per effect) always
    // reads the latest closure.
    val noteHandler = remember { arrayOf<(Int) -> Unit>({}) }
    noteHandler[0] = { midi: Int ->
        handleNote(app, scorer, notes, startTime,
            spec, result, partDone, started, idx,
            feedback, feedbackGood, wiggle, part,
            midi)
    }

    // Run the mic only while listening is on and the OS allows it.
    DisposableEffect(listening, app.micGranted.value) {
        if (listening && app.micGranted.value) {
            app.mic.sensitivity = progress.micSensitivity
            val okStart = app.mic.start({ midi -> noteHandler[0](midi) }) { lvl, h -> level.value = lvl; heard.value = h }
            if (!okStart) listening = false   // couldn't open the mic → reflect that in the button
        }
        // Disposal stops the mic whenever listening or permission changes and when the screen
        // leaves; the effect then reopens it if both are still true.
        onDispose { app.mic.stop() }
    }

    // This turns the mic back on only when started or permission changes, so a manual Mic-off
    // stays off until then.
    LaunchedEffect(started.value, app.micGranted.value) {
        // start listening once the lesson has begun and the system allows the mic
        if (started.value && app.micGranted.value) listening = true
    }

    LaunchedEffect(part.value, attempt) {
        // changing part or restarting cancels any running demo
        demoJob.value?.cancel()
    }

    // The outer Box lets the part and result overlays draw over the whole screen, keyboard
    // included.
    Box(Modifier.fillMaxSize()) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth > 700.dp          // tablet / landscape
        val short = maxHeight < 520.dp        // landscape phone = little height for a keyboard
        // With a 800 dp height this gives 240 dp. A 400 dp landscape phone gets 136 dp. The result
        // is clamped to 110–280 dp.
        val kbHeight = (maxHeight * (if (short) 0.34f else 0.30f)).coerceIn(110.dp, 280.dp)
        // With a 800 dp height this gives 160 dp, and a 1200 dp height is capped at 230 dp.
        val scoreHeight = if (short) 110.dp else (maxHeight * 0.20f).coerceIn(140.dp, 230.dp)

        Column(Modifier.fillMaxSize()) {
            TopBar("${spec.emoji} ${spec.title}", onBack = onBack) { Text("") }
            // Only this column scrolls; weight(1f) leaves the keyboard below it at its fixed
            // height.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            if (!started.value) {
                IntroCard(spec, wide) { started.value = true }
            } else {
                // ---- chips: All phrases / single phrase ----
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Every chip tap bumps attempt, even on the selected chip, so the pass
                    // restarts with a fresh scorer. Since attempt is then non-zero, it starts at
                    // note 0, not previewIndex.
                    Chip("\uD83C\uDFB5 All", part.value == -1) { part.value = -1; attempt++ }
                    if (spec.phrases.size > 1) {
                        spec.phrases.indices.forEach { i ->
                            Chip("${i + 1}", part.value == i) { part.value = i; attempt++ }
                        }
                    }
                }
                // ---- the score on a white card ----
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(vertical = 8.dp)) {
                    ScoreView(shownNotes, shownStart, progress.showLetters, Modifier, if (wide) 92.dp else 66.dp, scoreHeight)
                }
                // phrase dots, shown only in "All" when the lesson has several phrases
                if (part.value < 0 && spec.phrases.size > 1) {
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                        spec.phrases.indices.forEach { i ->
                            Box(Modifier.padding(3.dp).size(if (i == shownIdx) 14.dp else 10.dp).clip(RoundedCornerShape(50))
                                .background(if (i < shownIdx) PS.green else if (i == shownIdx) PS.purple else Color(0xFFDDD6F3))
                            )
                        }
                    }
                }
                // ---- buttons: Listen (demo) / Slow / Mic / Again; labels only on wide screens ----
                Row(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    val big = if (short) 54.dp else 64.dp
                    val demoing = demoIdx.value >= 0
                    // Listen: plays the notes at bpm and shows each key; tap again to stop.
                    BigButton(if (wide) (if (demoing) "Stop" else "Listen") else "", if (demoing) "⏹️" else "👂", PS.blue, modifier = Modifier.weight(1f), height = big) {
                        // A running demo is stopped by cancelling its job; its finally block
                        // clears demoIdx.
                        if (demoIdx.value >= 0) {
                            demoJob.value?.cancel()
                        } else {
                            demoJob.value = scope.launch {
                                // bpm is read once when the demo starts, so toggling Slow mid-demo
                                // keeps the old pace. At 100 bpm a beat is 600 ms: the key is held
                                // 300 ms, then released for 300 ms. Slow gives 65 bpm, about 923
                                // ms.
                                val beatMs = 60_000L / bpm
                                try {
                                    notes.forEachIndexed { i, note ->
                                        demoIdx.value = i
                                        demoKeyDown.value = true
                                        app.synth.play(note.midi)
                                        delay(beatMs / 2)
                                        demoKeyDown.value = false
                                        delay(beatMs / 2)
                                    }
                                } finally {
                                    // The finally block also runs on cancel (Stop, part change or
                                    // restart), so the Listen button and the keyboard target
                                    // always return to the player's note.
                                    demoIdx.value = -1
                                    demoKeyDown.value = false
                                }
                            }
                        }
                    }
                    // Slow / Normal tempo, shown as a turtle or a rabbit.
                    BigButton(if (wide) (if (slow) "Slow" else "Normal") else "", if (slow) "🐢" else "🐇", if (slow) PS.green else PS.orange, modifier = Modifier.weight(1f), height = big) { slow = !slow }
                    // Mic: turn the room mic on/off
                    BigButton(if (wide) (if (listening) "Listening" else "Mic") else "", if (listening) "🎤" else "🔇", if (listening) PS.pink else PS.soft, modifier = Modifier.weight(1f), height = big) {
                        listening = !listening
                    }
                    // Again: clear the part bubble and feedback and restart the pass
                    BigButton(if (wide) "Again" else "", "🔁", PS.purple, modifier = Modifier.weight(1f), height = big) {
                        partDone.value = null
                        feedback.value = ""
                        attempt++
                    }
                }
                // feedback for the current note, plus the mic level while listening
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Past the last note this is null and the label falls back to an empty string.
                    val curNote = notes.getOrNull(idx.value)
                    Wiggle(wiggle.value) {
                        Text(
                            if (feedback.value.isNotEmpty()) feedback.value else curNote?.name ?: "",
                            color = if (feedbackGood.value) PS.green else PS.orange
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    if (listening) MicMeter(level.value, heard.value)
                }
                if (!app.micGranted.value) {
                    MicHint(asked = app.micAsked.value) { app.requestMic() }
                }
            }
            }
            // The keyboard sits outside the scrolling column, so it stays visible while the cards
            // above scroll.
            if (started.value) {
                // ---- keyboard: highlights the next note, or the demoed key while demoing ----
                val (low, high) = keyboardRange(spec.phrases.flatten())
                val demoMidi = if (demoIdx.value >= 0) notes.getOrNull(demoIdx.value)?.midi else null
                // While demoing, the player's target is hidden so only the demoed key stands out.
                val target = if (demoMidi == null) notes.getOrNull(idx.value)?.midi else null
                // The demoed key shows as pressed only during the first half of its beat.
                val pressed = if (demoKeyDown.value) demoMidi else null
                Keyboard(low, high, target, Modifier.height(kbHeight).padding(horizontal = 8.dp, vertical = 6.dp), progress.showLetters, heard.value, pressed) { midi ->
                    handleNote(app, scorer, notes, startTime,
                        spec, result, partDone, started, idx,
                        feedback, feedbackGood, wiggle, part,
                        midi)
                }
            }
        }
    }
    // bubble after a phrase: practise it again / next phrase / whole lesson
    partDone.value?.let { done ->
        val lastPart = (part.value == spec.phrases.lastIndex)
        PartDoneOverlay(done, lastPart,
            { partDone.value = null; attempt++ },
            {
                partDone.value = null
                // "Next" after the last phrase goes on to the whole lesson.
                if (part.value < spec.phrases.lastIndex) { part.value += 1 } else { part.value = -1 }
                attempt++
            },
            { partDone.value = null; part.value = -1; attempt++ })
    }
    // Retrying from the result always goes back to the whole lesson.
    result.value?.let { (stars, newBadges) ->
        ResultOverlay(stars, newBadges,
            onRetry = { result.value = null; part.value = -1; attempt++ },
            onBack = onBack, onNext = onNext)
    }
    }
}
