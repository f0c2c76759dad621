/*
 * Tap callback that ignores where the tap landed and navigates to the song screen for the song's
 * id.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.ui.geometry.Offset

import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen
import com.ixtavel.pianostars.music.Song

internal class SongTapHandler(
    private val nav: Nav,
    private val song: Song
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        nav.go(Screen.Song(song.id))
    }
}
