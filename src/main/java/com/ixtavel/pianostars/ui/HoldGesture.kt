package com.ixtavel.pianostars.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Press-and-hold handler for the parent gate: while pressed, the `prog` ring
 * fills over 3 s and then marks the hold as done; releasing early cancels the
 * fill and empties the ring again.
 */
internal fun holdGesture(
    scope: CoroutineScope,
    prog: Animatable<Float, AnimationVector1D>,
    holdDone: MutableState<Boolean>,
): suspend PressGestureScope.(Offset) -> Unit = {
    val job =
        scope.launch {
            // Time only the unfilled share: resuming from 0.4 takes 0.6 × 3000 = 1800 ms, so the
            // ring keeps one full turn per 3 s.
            val remain = (1f - prog.value) * 3000f
            prog.animateTo(1f, animationSpec = tween(remain.toInt(), easing = LinearEasing))
            holdDone.value = true
        }
    tryAwaitRelease()
    if (!holdDone.value) {
        // A finished hold keeps its full ring; otherwise stop the fill and ease back to empty.
        job.cancel()
        scope.launch { prog.animateTo(0f, animationSpec = tween(300)) }
    }
}
