package com.ixtavel.pianostars.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Press mirrors into `down` until release, after reporting `key` to `onKey`. */
private suspend fun PointerInputScope.altKeyTapGestures(onKey: (Int) -> Unit, key: Int,
    down: MutableState<Boolean>) = detectTapGestures(
  onPress = {
    down.value = true; onKey(key); tryAwaitRelease(); down.value = false
  },
)
