/*
 * Binds one answer choice and the note game's state into a tap callback. The state is held as
 * MutableState references rather than copied values. As a result, noteGameAnswer reads and writes
 * the same state the screen observes.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.ixtavel.pianostars.AppServices
import com.ixtavel.pianostars.data.Badge

import kotlinx.coroutines.CoroutineScope

/**
 * Handler for one answer choice m. The tap position is ignored, and all game state is passed on to
 * noteGameAnswer.
 */
internal class NoteGameTapHandler(
    private val m: Int,
    private val app: AppServices,
    private val scope: CoroutineScope,
    private val locked: MutableState<Boolean>,
    private val finished: MutableState<Pair<Int, List<Badge>>?>,
    private val note: MutableState<Int>,
    private val score: MutableState<Int>,
    private val msg: MutableState<String>,
    private val rounds: Int,
    private val pool: List<Int>,
    private val round: MutableState<Int>,
) : (Offset) -> Unit {
    /**
     * Nothing here checks locked or finished, so every tap reaches noteGameAnswer.
     */
    override fun invoke(position: Offset) {
        // Arguments follow noteGameAnswer's parameter order, with the chosen answer m last.
        noteGameAnswer(
            app,
            scope,
            locked,
            finished,
            note,
            score,
            msg,
            rounds,
            pool,
            round,
            m,
        )
    }
}
