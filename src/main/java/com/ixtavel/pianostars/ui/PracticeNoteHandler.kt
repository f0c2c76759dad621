package com.ixtavel.pianostars.ui

import androidx.compose.runtime.MutableState
import com.ixtavel.pianostars.AppServices
import com.ixtavel.pianostars.data.Badge
import com.ixtavel.pianostars.music.FollowScorer
import com.ixtavel.pianostars.music.MusicNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Callback for a note the child plays, as opposed to a demo note.
internal class PracticeNoteHandler(
    private val app: AppServices,
    private val scope: CoroutineScope,
    private val scorer: FollowScorer,
    private val notes: List<MusicNote>,
    private val startTime: Long,
    private val spec: PracticeSpec,
    private val result: MutableState<Pair<Int, List<Badge>>?>,
    private val partDone: MutableState<Int?>,
    private val started: MutableState<Boolean>,
    private val idx: MutableState<Int>,
    private val feedback: MutableState<String>,
    private val feedbackGood: MutableState<Boolean>,
    private val wiggle: MutableState<Int>,
    private val part: MutableState<Int>,
) : (Int) -> Unit {
    /**
     * Each played note is sounded, the mic muted, then scored. The order keeps the synth's own
     * sound from being picked up as another note.
     */
    override fun invoke(midi: Int) {
        app.synth.noteOn(midi, 0.6)
        app.mic.muted = true // pause listening
        // Unmuting runs in a coroutine, so scoring below does not wait for the mic to come back.
        scope.launch { resumeMic(app) }
        app.handleNote(scorer, notes, startTime, spec, result, partDone, started, idx, feedback, feedbackGood, wiggle, part, midi)
    }
}

/** Lets the mic listen again once the key's tone (held 0.6 s, released over 80 ms) has died away. */
internal suspend fun resumeMic(app: AppServices) {
    delay(680)
    app.mic.muted = false
}
