package com.ixtavel.pianostars.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Key press: reports `key` to `onKey` and keeps `down` true until release. */
private suspend fun PointerInputScope.keyTapGestures(onKey: (Int) -> Unit, key: Int,
    down: MutableState<Boolean>) = detectTapGestures(
  onPress = {
    down.value = true; onKey(key); tryAwaitRelease(); down.value = false
  },
)
