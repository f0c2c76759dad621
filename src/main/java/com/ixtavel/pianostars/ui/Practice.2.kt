package com.ixtavel.pianostars.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtavel.pianostars.AppServices
import com.ixtavel.pianostars.data.Badge
import com.ixtavel.pianostars.music.FollowScorer
import com.ixtavel.pianostars.music.MusicNote
import com.ixtavel.pianostars.music.Notes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val PRAISE = listOf("Yay!", "Great!", "Super!", "Nice!", "Wow!", "Yes!", "Cool!")
private val PRAISE_EMOJI = listOf("🎉", "🌟", "👏", "😄", "🚀", "💖", "🦄")

internal fun AppServices.handleNote(
    scorer: FollowScorer,
    list: List<MusicNote>,
    startMillis: Long,
    spec: PracticeSpec,
    result: MutableState<Pair<Int, List<Badge>>?>,
    finishedPart: MutableState<Int?>,
    listening: MutableState<Boolean>,
    noteIndex: MutableState<Int>,
    feedback: MutableState<String>,
    celebrate: MutableState<Boolean>,
    mistakes: MutableState<Int>,
    part: MutableState<Int>,
    midi: Int,
) {
    // Notes are dropped once a result is shown, while a finished part waits for the player, or
    // when not listening.
    if (result.value != null || finishedPart.value != null || !listening.value) return
    if (synth.isPlayingSequence) return // ignore notes the song demo triggers
    when (scorer.onNote(midi, System.currentTimeMillis())) {
        FollowScorer.Outcome.CORRECT -> {
            noteIndex.value = scorer.index
            // Praise shows only on every fourth note, e.g. indexes 4, 8 and 12.
            if (noteIndex.value % 4 == 0) {
                feedback.value = "${PRAISE.random()} ${PRAISE_EMOJI.random()}"
                celebrate.value = true
            }
        }

        FollowScorer.Outcome.WRONG -> {
            val want = list[scorer.index].midi
            feedback.value = "Oops! Find ${Notes.name(want)} ${noteAnimal(want)}"
            celebrate.value = false
            mistakes.value++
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
        app.mic.setMuted(true) // keep the demo tones out of the scorer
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
            app.mic.setMuted(false)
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
        color = if (selected) PS.Purple else Color(0xFFB9AEE0),
        textSize = 16.sp,
        modifier = modifier,
        height = 44.dp,
        onClick = onClick,
    )
}
