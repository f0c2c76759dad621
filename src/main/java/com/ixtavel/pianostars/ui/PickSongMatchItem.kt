package com.ixtavel.pianostars.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen
import com.ixtavel.pianostars.data.Progress
import com.ixtavel.pianostars.music.SongMatch

// Grid item content for PickSongScreen's song matches: a SongCard with the
// stars earned for the matched song (0 if none yet).
class PickSongMatchItem(
    private val items: List<SongMatch>,
    private val progress: Progress,
    private val nav: Nav,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be below items.size, or the list lookup throws.
        val match = items[index]
        // Stars are keyed by the matched song's id; a song missing from songStars shows 0.
        val stars = progress.songStars[match.song.id] ?: 0
        SongCard(match.song, stars, PickSongMatchClick(nav, match))
    }
}

// Click action for a match's song card: opens the matched song's screen.
internal class PickSongMatchClick(private val nav: Nav, private val match: SongMatch) : () -> Unit {
    override fun invoke() {
        nav.go(Screen.Song(match.song.id))
    }
}
