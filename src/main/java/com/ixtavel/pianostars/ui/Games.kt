package com.ixtavel.pianostars.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen

private val PATTERNS = listOf(
    listOf(1f,1f,1f,1f), listOf(1f,1f,2f), listOf(2f,1f,1f), listOf(1f,2f,1f),
    listOf(1f,1f,1f,1f,2f,2f), listOf(2f,2f,1f,1f,2f), listOf(1f,1f,2f,1f,1f,2f), listOf(4f,1f,1f,2f)
)
@Composable
fun GamesScreen(nav: Nav) {
    Column(Modifier.fillMaxSize()) {
        TopBar("🎮 Games", { nav.back() })
        // Card order here is grid order; each Triple goes to GameCard positionally.
        val cards = listOf(
            Triple("Note Detective","\uD83D\uDC40",PS.Blue) to Screen.NoteGame,
            Triple("Rhythm Drums","\uD83E\uDD41",PS.Orange) to Screen.Rhythm,
            Triple("Finger Warm-ups","\uD83D\uDD90\uFE0F",PS.Green) to Screen.WarmUps,
            Triple("Metronome","\u23F1\uFE0F",PS.Purple) to Screen.Metronome,
        )
        // Each column is at least 170dp wide, so 368dp of width inside the padding fits 2 columns
        // and the count grows with width.
        LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize(), contentPadding=PaddingValues(16.dp),
            verticalArrangement=Arrangement.spacedBy(14.dp), horizontalArrangement=Arrangement.spacedBy(14.dp)) {
            itemsIndexed(cards) { _, (info, scr) ->
                GameCard(info.first, info.second, info.third) { nav.go(scr) } }
        }
    }
}

@Composable
fun NoteGameScreen(nav: Nav) {
    // Remount on restart via key
    var run by remember { mutableStateOf(0) }
    // Bumping run changes the key, so Compose drops everything NoteGameContent remembered and
    // builds it fresh; the lambda is how the game asks for a restart.
    key(run) { NoteGameContent(nav) { run++ } }
}
