package com.ixtavel.pianostars.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Press handler: keeps `pressed` true while held and calls `onClick` only
 * when the press ends in a release.
 */
private fun bigButtonPress(onClick: () -> Unit,
    pressed: MutableState<Boolean>): suspend PressGestureScope.(Offset) -> Unit = {
    pressed.value = true
    val ok = tryAwaitRelease()
    pressed.value = false
    if (ok) onClick()
}
