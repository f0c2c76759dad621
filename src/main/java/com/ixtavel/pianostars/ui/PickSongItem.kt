package com.ixtavel.pianostars.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen
import com.ixtavel.pianostars.data.Progress
import com.ixtavel.pianostars.music.Song

// Grid item content for PickSongScreen's song list: a SongCard with the
// stars earned for the song (0 if none yet).
class PickSongItem(
    private val items: List<Song>,
    private val progress: Progress,
    private val nav: Nav,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val song = items[index]
        // A song absent from songStars shows 0 stars rather than null.
        val stars = progress.songStars[song.id] ?: 0
        SongCard(song, stars, PickSongClick(nav, song))
    }
}

// Click action for a song card: opens that song's screen.
internal class PickSongClick(private val nav: Nav, private val song: Song) : () -> Unit {
    override fun invoke() {
        nav.go(Screen.Song(song.id))
    }
}
