package com.ixtavel.pianostars.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

suspend fun PressGestureScope.awaitTilePress(
    pressed: MutableState<Boolean>,
    onClick: () -> Unit,
) {
    pressed.value = true
    // false when the press was cancelled instead of released
    val isTap = tryAwaitRelease()
    // Cleared before the check, so a cancelled press also resets the tile.
    pressed.value = false
    if (isTap) onClick()
}
