package com.ixtavel.pianostars.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtavel.pianostars.LocalApp
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.data.Badge
import com.ixtavel.pianostars.music.MusicNote
import com.ixtavel.pianostars.music.Notes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun NoteGameContent(nav: Nav, restart: () -> Unit) {
    val app = LocalApp.current
    val st = app.store.state.value
    // The range is fixed once, from the best score at first composition; a new best reached during
    // this game does not widen it until the screen is rebuilt.
    val range = remember {
        if (st.noteGameBest >= 8) listOf(60, 62, 64, 65, 67, 69, 71, 72) else listOf(60, 62, 64, 65, 67)
    }
    val round = remember { mutableStateOf(0) }
    val score = remember { mutableStateOf(0) }
    val current = remember { mutableStateOf(range.random()) }
    val msgState = remember { mutableStateOf("Which note is this? 🤔") }
    val locked = remember { mutableStateOf(false) }
    val finished = remember { mutableStateOf<Pair<Int, List<Badge>>?>(null) }
    val micOn = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val total = 10

    fun answer(pitchClass: Int) {
        // The lock stays set through the 1200 ms pause, so extra taps or repeated mic detections
        // in that window are dropped and cannot score twice.
        if (locked.value) return
        locked.value = true
        // Only pitch classes are compared, so the octave never matters: a mic reading of 48 or a
        // tap on 60 both match a current note of 72.
        val correct = (pitchClass % 12 == current.value % 12)
        if (correct) {
            score.value += 1
            msgState.value = "Yes! That's ${Notes.name(current.value)} 🎉"
            app.sfx.correct()
            app.say("Yes! That is ${Notes.spoken(current.value)}!")
        } else {
            msgState.value = "That was ${Notes.name(current.value)} — let's see the next one!"
            app.sfx.wrong()
            app.say("That note was ${Notes.spoken(current.value)}. Let's see the next one.")
        }
        // This scope is cancelled when the screen leaves composition, so backing out during the
        // pause skips finishGame and the next round.
        scope.launch {
            delay(1200)
            // Rounds count from 0, so finishing happens after the tenth answer (round 9). The
            // round is not advanced then, so the dots stay on the last one.
            if (round.value + 1 >= total) {
                val b = app.store.finishGame("note", score.value, total)
                finished.value = score.value to b
                app.say("${score.value} out of $total! Amazing!")
                locked.value = false
            } else {
                round.value += 1
                current.value = range.random()
                msgState.value = "Which note is this? 🤔"
                locked.value = false
                app.say("Listen. Which note is this?")
            }
        }
    }

    LaunchedEffect(Unit) { app.say("Which note is this? Tap the letter, or play it on your piano!") }

    // The mic callback outlives recompositions, so it calls the latest answer handler through this holder.
    val handlerRef = remember { arrayOf<(Int) -> Unit>({}) }
    // Reassigned on every recomposition so the mic callback always reaches the current answer
    // closure.
    handlerRef[0] = { answer(it) }

    // Keyed on micOn, so each toggle disposes the old effect, and stop runs before any restart.
    // Stop also runs on leaving the screen, even if the mic never started.
    DisposableEffect(micOn.value) {
        if (micOn.value && app.micGranted.value) app.mic.start({ handlerRef[0](it) }, { _, _ -> })
        onDispose { app.mic.stop() }
    }

    val onBack = remember(nav) { { nav.back() } }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            TopBar(title = "👀 Note Detective", onBack = onBack) {
                Pill("${score.value} / $total", Color(0xFFE3F2FF))
            }
            LinearDots(round.value, total)
            Box(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color.White)
                    .padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                ScoreView(
                    listOf(MusicNote(current.value, 1f)),
                    0,
                    false,
                    staffHeight = 110.dp,
                    minWidth = 170.dp,
                    showClef = false,
                    showLabels = false,
                )
            }
            Text(msgState.value, color = PS.ink, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            // Buttons are one per pitch class, each keyed by its first MIDI number in range. With
            // the eight-note range, 60 and 72 share class 0, so seven buttons show and 72 is
            // answered with the 60 button.
            val pitchClasses = range.map { it % 12 }.distinct().map { range.first { n -> n % 12 == it } }
            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (pc in pitchClasses) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(CircleShape)
                            .background(noteColor(pc))
                            .pointerInput(pc) { detectTapGestures { answer(pc) } },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(com.ixtavel.pianostars.music.Notes.name(pc), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            if (app.micGranted.value) {
                BigButton(
                    title = if (micOn.value) "Listening to piano…" else "Answer on my piano",
                    emoji = "🎤",
                    color = if (micOn.value) PS.pink else PS.soft,
                ) { micOn.value = !micOn.value }
            } else {
                BigButton(title = "Use my piano (mic)", emoji = "🎤", color = PS.soft) { app.requestMic() }
            }
        }
        // Declared last in the Box, so the result overlay draws above the game column.
        finished.value?.let { (score, gained) ->
            ResultOverlay(score, gained, restart, { nav.back() })
        }
    }
}
