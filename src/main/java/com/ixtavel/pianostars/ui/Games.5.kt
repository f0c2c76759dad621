package com.ixtavel.pianostars.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavel.pianostars.AppServices
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen
import com.ixtavel.pianostars.data.WarmUps
import com.ixtavel.pianostars.music.FollowScorer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Grid of the finger warm-ups. */
@Composable
fun WarmUpsScreen(nav: Nav) {
    Column(Modifier.fillMaxSize()) {
        TopBar("🖐️ Finger Warm-ups", onBack = { nav.back() })
        LazyVerticalGrid(
            columns = GridCells.Adaptive(170.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Cards are numbered from 1, and the notes part is not needed here.
            itemsIndexed(WarmUps.all) { i, (n, m, _) ->
                GameCard(i + 1, n, m, { nav.go(Screen.WarmUp(i)) })
            }
        }
    }
}

/** Plays one warm-up as a practice piece; offers the next warm-up if there is one. */
@Composable
fun WarmUpScreen(index: Int, nav: Nav) {
    // Index must be inside WarmUps.all, or this lookup throws.
    val (title, mood, notes) = WarmUps.all[index]
    val spec = PracticeSpec(
        id = "warmup", warmupKey = "w$index",
        title = title, mood = mood,
        tip = "Warm up your fingers! Follow the numbers: thumb is one.",
        ibTip = "Short daily warm-up: slow and even, curved fingers, relaxed wrist.",
        notes = notes, tempoBpm = 84, autoPlay = true,
    )
    // Keyed by index so that moving to the next warm-up starts a fresh PracticeScreen instead of
    // keeping the previous state.
    key(index) {
        PracticeScreen(
            spec,
            onBack = { nav.back() },
            onNextActivity = WarmUps.all.getOrNull(index + 1)?.let { { nav.replace(Screen.WarmUp(index + 1)) } },
        )
    }
}

// ============================================================================
// Rhythm Tap (RHYTHM) — drum a rhythm: hear the beat, then tap the pattern,
//    scored for timing accuracy.
// ============================================================================
private data class RhythmPattern(val name: String, val mood: String, val beats: List<Float>)

/**
 * Returns the Job so the caller can cancel the demo partway through.
 */
private fun rhythmContentDemo(scope: CoroutineScope, pattern: List<Float>, services: AppServices, beatMs: Long, taps: SnapshotStateList<Long>, phase: MutableState<String>, beatLit: MutableState<Int>): Job = scope.launch {
                    phase.value = "demo"
                    /**
                     * Each entry is a length in beats, so b = 0.5 with beatMs = 600 waits 300 ms
                     * before the next drum.
                     */
                    pattern.forEachIndexed { i, b -> beatLit.value = i; services.synth.drum(); delay((b * beatMs).toLong()) }
                    beatLit.value = -1; phase.value = "count"
                    /**
                     * Four count-in clicks one beat apart, with the first one flagged by the true
                     * argument.
                     */
                    repeat(4) { services.synth.click(it == 0); delay(beatMs) }
                    /**
                     * Taps are cleared only after the count-in, so taps made during the demo or
                     * the count are thrown away.
                     */
                    taps.clear(); phase.value = "tap"
                }

internal fun rhythmContentJudge(taps: SnapshotStateList<Long>, pattern: List<Float>, services: AppServices, lastScore: MutableState<Int>, starsRound: MutableState<Int>, phase: MutableState<String>) {
                    val r = FollowScorer.timingScore(taps.toList(), pattern)
                    // Maps the timing score onto 0 to 3 stars; for example r = 0.72 gives 2 stars
                    // and r = 0.44 gives 0.
                    lastScore.value = when { r >= 0.85 -> 3; r >= 0.7 -> 2; r >= 0.45 -> 1; else -> 0 }
                    // Stars add up across rounds rather than being replaced.
                    starsRound.value += lastScore.value; phase.value = "judged"
                    services.say(when (lastScore.value) { 3 -> "Perfect rhythm!"; 2 -> "Great drumming!"; 1 -> "Good try!"; else -> "Let's try the next one!" })
                }

class LobbyGame(val route: String, val icon: String, val title: String, val sub: String)

internal val LOBBY_GAMES = listOf(
    LobbyGame(Screen.RhythmClap.route, "👏", "Rhythm Clap", "Left, right… clap!"),
    LobbyGame(Screen.Flashcards.route, "🎼", "Lesson 1 Review", "Notes, rests, fingers"),
    LobbyGame(Screen.Dictation.route, "🎵", "Dictation", "What did you hear?"),
    LobbyGame(Screen.ColorStripes.route, "🎨", "Color Piano", "Read the stripes"),
    LobbyGame(Screen.Chords.route, "🎹", "Chord Explorer", "Bright, dark, sad and spooky"),
    LobbyGame(Screen.Constellation.route, "⭐", "Star Constellation", "Read the star path"),
    LobbyGame(Screen.PianoFrogs.route, "🐸", "Piano Frogs", "Follow the piano frog's song"),
    LobbyGame(Screen.Note2Note.route, "🎯", "Note to Note", "Piano & number"),
    LobbyGame(Screen.Handsignals.route, "🤚", "Hand Signals", "Cute room guides"),
    LobbyGame(Screen.StaffReading.route, "🎼", "Note Reading", "Treble note names"),
    LobbyGame(Screen.StaffDrawing.route, "✏️", "Note Drawing", "Write note heads"),
    LobbyGame(Screen.Notation2Movement.route, "🎬", "Score Movement", "Draw what to play"),
    LobbyGame(Screen.LetterNotation.route, "🔤", "Letter Notation", "CDEFGAB"),
    LobbyGame(Screen.SyllableNotation.route, "🗣️", "Syllable Notation", "Do-Re-Mi"),
    LobbyGame(Screen.TimeSignature.route, "🎼", "Time Signatures", "Fit bars and bursts"),
    LobbyGame(Screen.WarmUps.route, "🖐️", "Finger Warm-ups", "JD Exercise 1-25"),
)
