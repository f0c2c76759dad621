package com.ixtavel.pianostars.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixtavel.pianostars.AppServices
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.data.Badge
import com.ixtavel.pianostars.music.Notes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.random.Random

// Checks a guess by pitch class, then moves on to the next round (or finishes the game) after a pause.
internal fun noteGameAnswer(
    services: AppServices, scope: CoroutineScope,
    locked: MutableState<Boolean>, finished: MutableState<Pair<Int, List<Badge>>?>,
    note: MutableState<Int>, score: MutableState<Int>, msg: MutableState<String>,
    rounds: Int, pool: List<Int>, round: MutableState<Int>, guess: Int
) {
    // Ignores taps while the pause before the next round is running or after the game ends, so one
    // note can't be scored twice.
    if (locked.value || finished.value != null) return
    locked.value = true
    // Compares pitch classes only: a guess of 60 matches a note of 72, since both leave 0 mod 12.
    val correct = (guess % 12) == (note.value % 12)
    services.synth.noteOn(note.value, 0.6)
    if (correct) {
        score.value++; msg.value = "Yes! It's ${Notes.name(note.value)} ${noteAnimal(note.value)}"
        services.say("Yes! ${Notes.name(note.value)}")
    } else { msg.value = "Oops! That was ${Notes.name(note.value)} ${noteAnimal(note.value)}"; services.say("That was ${Notes.name(note.value)}") }
    scope.launch {
        kotlinx.coroutines.delay(1300)
        round.value++
        if (round.value < rounds) {
            // Redraws until the note differs from the last one, so the pool must hold some other
            // value or this never ends.
            var nn: Int; do { nn = pool.random(Random) } while (nn == note.value); note.value = nn
            msg.value = "Which note is this? 🤔"
        } else {
            // For example, a score of 8 gives 2 stars, and 3 gives none.
            val stars = when { score.value >= 9 -> 3; score.value >= 7 -> 2; score.value >= 4 -> 1; else -> 0 }
            val rec = services.store.record("notegame", "${score.value}", "Note Detective ${score.value}/$rounds", stars, 60)
            finished.value = stars to rec
        }
        // Unlocks only after the new note or the final result is set.
        locked.value = false
    }
}

// ============================================================================================
// RHYTHM
// ============================================================================================
@Composable
private fun LinearDots(done: Int, total: Int) {
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        // Dots with index below done are shown as filled.
        repeat(total) { i ->
            Box(Modifier.padding(3.dp).size(12.dp).clip(CircleShape).background(if (i < done) PS.Green else Color(0xFFDDD6F3)))
        }
    }
}

@Composable
fun RhythmScreen(nav: Nav) {
    // Bumping the session key restarts RhythmContent with fresh state.
    var rhythmSession by remember { mutableStateOf(0) }
    androidx.compose.runtime.key(rhythmSession) { RhythmContent(nav) { rhythmSession++ } }
}
