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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.ixtavel.pianostars.AppServices
import com.ixtavel.pianostars.music.MusicNote
import com.ixtavel.pianostars.music.Notes
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontWeight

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
        app.handleNote(scorer, notes, startTime,
            spec, result, partDone, started, idx,
            feedback, feedbackGood, wiggle, part,
            midi)
    }

    // Run the mic only while listening is on and the OS allows it.
    DisposableEffect(listening, app.micGranted.value) {
        if (listening && app.micGranted.value) {
            app.mic.setSensitivity(progress.micSensitivity)
            val okStart = app.mic.start({ midi -> noteHandler[0](midi) }) { lvl, h -> level.value = lvl; heard.value = h.takeIf { it >= 0 } }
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
                    BigButton(if (wide) (if (demoing) "Stop" else "Listen") else "", if (demoing) "⏹️" else "👂", PS.blue, modifier = Modifier.weight(1f), minHeight = big) {
                        // A running demo is stopped by cancelling its job; its finally block
                        // clears demoIdx.
                        if (demoIdx.value >= 0) {
                            demoJob.value?.cancel()
                        } else {
                            // bpm is read once when the demo starts, so toggling Slow mid-demo
                            // keeps the old pace.
                            playDemo(scope, demoJob, app, bpm, demoKeyDown, demoIdx, notes)
                        }
                    }
                    // Slow / Normal tempo, shown as a turtle or a rabbit.
                    BigButton(if (wide) (if (slow) "Slow" else "Normal") else "", if (slow) "🐢" else "🐇", if (slow) PS.green else PS.orange, modifier = Modifier.weight(1f), minHeight = big) { slow = !slow }
                    // Mic: turn the room mic on/off
                    BigButton(if (wide) (if (listening) "Listening" else "Mic") else "", if (listening) "🎤" else "🔇", if (listening) PS.pink else PS.soft, modifier = Modifier.weight(1f), minHeight = big) {
                        listening = !listening
                    }
                    // Again: clear the part bubble and feedback and restart the pass
                    BigButton(if (wide) "Again" else "", "🔁", PS.purple, modifier = Modifier.weight(1f), minHeight = big) {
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
                            if (feedback.value.isNotEmpty()) feedback.value else curNote?.let { Notes.name(it.midi) } ?: "",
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
                Keyboard(low, high, target, Modifier.height(kbHeight).padding(horizontal = 8.dp, vertical = 6.dp), progress.showLetters, heard.value, pressed,
                    PracticeNoteHandler(app, scope, scorer, notes, startTime,
                        spec, result, partDone, started, idx,
                        feedback, feedbackGood, wiggle, part))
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
            onAgain = { result.value = null; part.value = -1; attempt++ },
            onBack = onBack, onNext = onNext)
    }
    }
}

internal fun AppServices.handleNote(
    scorer: FollowScorer,
    list: List<MusicNote>,
    startMillis: Long,
    spec: PracticeSpec,
    result: MutableState<Pair<Int, List<Badge>>?>,
    finishedPart: MutableState<Int?>,
    started: MutableState<Boolean>,
    noteIndex: MutableState<Int>,
    feedback: MutableState<String>,
    feedbackGood: MutableState<Boolean>,
    wiggle: MutableState<Int>,
    part: MutableState<Int>,
    midi: Int,
) {
    // Notes are dropped once a result is shown, while a finished part waits for the player, or
    // before the practice has started.
    if (result.value != null || finishedPart.value != null || !started.value) return
    if (synth.isPlayingSequence) return // ignore notes the song demo triggers
    when (scorer.onNote(midi, System.currentTimeMillis())) {
        FollowScorer.Outcome.CORRECT -> {
            noteIndex.value = scorer.index
            // Praise shows only on every fourth note, e.g. indexes 4, 8 and 12.
            if (noteIndex.value % 4 == 0) {
                feedback.value = "${PRAISE.random()} ${PRAISE_EMOJI.random()}"
                feedbackGood.value = true
            }
        }

        FollowScorer.Outcome.WRONG -> {
            val want = list[scorer.index].midi
            feedback.value = "Oops! Find ${Notes.name(want)} ${noteAnimal(want)}"
            feedbackGood.value = false
            wiggle.value++
        }

        FollowScorer.Outcome.DONE -> {
            noteIndex.value = scorer.index
            // Finishing always earns at least one star, even if the scorer returns zero.
            val stars = scorer.stars().coerceAtLeast(1)
            // A negative part means the whole song is being played.
            if (part.value < 0) { // whole song -> real result + stars
                // Whole seconds, truncated: 65 432 ms records 65.
                val elapsed = ((System.currentTimeMillis() - startMillis) / 1000).toInt()
                val earned = store.record(spec.kind, spec.id, spec.title, stars, elapsed)
                result.value = stars to earned
                say(
                    when (stars) {
                        3 -> "Amazing! Three stars!"
                        2 -> "Great job! Two stars!"
                        else -> "You did it! Let's try again for more stars!"
                    },
                )
            } else { // one part done -> let the player move on
                finishedPart.value = stars
                say("Part ${part.value + 1} done!")
            }
        }

        else -> Unit
    }
}

/** Plays [which] as a demo with the mic muted, lighting each key as it sounds. */
internal fun playDemo(
    scope: CoroutineScope,
    demoJob: MutableState<Job?>,
    app: AppServices,
    bpm: Int,
    demoKeyDown: MutableState<Boolean>,
    demoIdx: MutableState<Int>,
    which: List<MusicNote>,
    offset: Int = 0,
) {
    demoJob.value?.cancel()
    demoJob.value = scope.launch {
        app.mic.muted = true // keep the demo tones out of the scorer
        try {
            app.synth.playSequence(
                which,
                bpm,
                { demoKeyDown.value = false },
                { i ->
                    demoIdx.value = offset + i
                    demoKeyDown.value = true
                },
            )
            // Keeps the mic muted and the last key lit for 400 ms after the sequence returns.
            delay(400)
        } finally {
            demoIdx.value = -1
            app.mic.muted = false
        }
    }
}

@Composable
private fun Chip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    BigButton(
        text = text,
        color = if (selected) PS.purple else Color(0xFFB9AEE0),
        fontSize = 16.sp,
        modifier = modifier,
        minHeight = 44.dp,
        onClick = onClick,
    )
}

// Intro card of a practice screen: emoji, speech bubble, the notes used,
// subtitle, action buttons and a tip.
@Composable
private fun IntroCard(spec: PracticeSpec, wide: Boolean, onStart: () -> Unit) {
    // Read during composition, because the click lambda below cannot read a composition local
    // itself.
    val services = LocalApp.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Bouncy { Text(spec.emoji, fontSize = 80.sp) }
        SpeechBubble(spec.intro, Modifier.widthIn(max = 640.dp))
        Spacer(Modifier.height(10.dp))
        if (spec.showHand) HandDiagram()
        // Each pitch appears once, lowest first, across all phrases; phrases [60, 62] and [62, 64]
        // give 60, 62, 64.
        val allNotes = spec.phrases.flatten().map { it.midi }.distinct().sorted()
        Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // At most nine balls are shown, so the highest pitches are dropped when a piece uses
            // more.
            allNotes.take(9).forEach { midi -> NoteBall(midi, size = 46.dp) }
        }
        // An empty subtitle adds no blank text line.
        if (spec.subtitle.isNotEmpty())
            Text(
                spec.subtitle, color = PS.soft, fontSize = 14.sp,
            )
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BigButton("Hear it", "🔊", PS.blue) { services.say(spec.intro) }
            BigButton("Let's play!", "▶️", PS.green, fontSize = 22.sp, onClick = onStart)
        }
        Text(
            "👪 ${spec.tip}", modifier = Modifier.widthIn(max = 600.dp).padding(8.dp),
            color = PS.soft, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun MicMeter(level: Float, heard: Int?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("👂", fontSize = 22.sp)
        Box(
            Modifier.padding(horizontal = 6.dp).width(60.dp).height(12.dp)
                .clip(RoundedCornerShape(6.dp)).background(Color(0xFFE5E0F5))
        ) {
            // The level is scaled twelvefold and clamped to 0..1, so 0.05 fills 60% of the bar,
            // anything from about 0.083 up fills it completely, and negative values leave it
            // empty.
            Box(Modifier.fillMaxHeight().fillMaxWidth((level * 12f).coerceIn(0f, 1f)).background(PS.green))
        }
        // An empty 34dp box stands in when nothing is heard, so the row keeps the same width
        // either way.
        if (heard != null) NoteBall(midi = heard, size = 34.dp) else Box(Modifier.size(34.dp))
    }
}

@Composable
private fun MicHint(asked: Boolean, onAsk: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(20.dp))
        .background(Color(0xFFFFF0D6)).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            if (asked) "🎤 The mic is off, so tap the colourful keys below. " +
                "A grown-up can turn the mic on in Settings."
            else "🎤 I can listen to your real piano! Ask a grown-up to tap Allow.",
            color = PS.ink, fontSize = 16.sp, textAlign = TextAlign.Center
        )
        // Once asking has happened, only the tap-the-keys message shows and no button is offered.
        if (!asked) {
            BigButton(
                "Turn on listening", "🎤", PS.pink, Modifier.padding(top = 8.dp), fontSize = 16.sp,
                minHeight = 52.dp, onClick = onAsk
            )
        }
    }
}

// Overlay shown when a practice part is finished. It draws the stars earned and the
// buttons to repeat, go on to the next part, or play the whole song.
@Composable
private fun PartDoneOverlay(stars: Int, isLast: Boolean, onAgain: () -> Unit, onNextPart: () -> Unit, onAll: () -> Unit) {
    // The alpha byte 0x99 (153/255, about 60%) dims the screen behind the card without hiding it.
    Box(Modifier.fillMaxSize().background(Color(0x99231A47)), contentAlignment = Alignment.Center) {
        // The first padding leaves a 24.dp margin outside the white card. The padding after
        // background insets the content 24.dp inside it.
        Column(
            Modifier.padding(24.dp).clip(RoundedCornerShape(32.dp)).background(Color.White).padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Part done! 🎈", color = PS.ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
            StarRow(stars, size = 44.sp, animate = true)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The label is empty, so this button shows only its emoji.
                BigButton("", "🔁", PS.orange, onClick = onAgain)
                // On the last part the same slot switches to playing the whole song, so onNextPart
                // is never called when isLast is true.
                BigButton(
                    if (isLast) "Whole song" else "Next part",
                    "➡️",
                    PS.green,
                    onClick = if (isLast) onAll else onNextPart,
                )
            }
        }
    }
}

// Small functions that write new values into Compose state holders used by the practice screen.
private fun updateJobState(state: MutableState<Job>, job: Job) {
    // Overwriting does not cancel the previously stored Job.
    state.value = job
}

private fun updateStringState(state: MutableState<String>, s: String) {
    state.value = s
}

private fun updateIntegerState(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

private fun updateBadgeListState(state: MutableState<Pair<Int, List<Badge>>>, pair: Pair<Int, List<Badge>>) {
    // The count and badge list are replaced in one write, so readers never see one updated without
    // the other.
    state.value = pair
}

private fun updateCounterState(counter: MutableState<Int>, value: Int) {
    counter.value = value
}
