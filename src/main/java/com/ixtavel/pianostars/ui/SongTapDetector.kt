/*
 * Pointer-input block that listens for taps on a song and passes each tap to SongTapHandler, which
 * opens that song's screen.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.music.Song

private class SongTapDetector(
    private val nav: Nav,
    private val song: Song
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = SongTapHandler(nav, song))
    }
}
