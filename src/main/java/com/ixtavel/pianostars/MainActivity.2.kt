package com.ixtavel.pianostars

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.ixtavel.pianostars.ui.GamesScreen
import com.ixtavel.pianostars.ui.HomeScreen
import com.ixtavel.pianostars.ui.LessonMapScreen
import com.ixtavel.pianostars.ui.LessonScreen
import com.ixtavel.pianostars.ui.MetronomeScreen
import com.ixtavel.pianostars.ui.NoteGameScreen
import com.ixtavel.pianostars.ui.ParentGateScreen
import com.ixtavel.pianostars.ui.ParentScreen
import com.ixtavel.pianostars.ui.PickSongScreen
import com.ixtavel.pianostars.ui.RhythmScreen
import com.ixtavel.pianostars.ui.SongScreen
import com.ixtavel.pianostars.ui.StickersScreen
import com.ixtavel.pianostars.ui.WarmUpScreen
import com.ixtavel.pianostars.ui.WarmUpsScreen

/** Provides app-wide services via CompositionLocal. */
val LocalApp: ProvidableCompositionLocal<AppServices> = staticCompositionLocalOf<AppServices> { error("no app") }

/**
 * Draws the screen on top of the back stack. initialQuery reaches only PickSongScreen; every other
 * screen ignores it.
 */
@Composable
fun Route(screen: Screen, nav: Nav, initialQuery: String) {
    // Screen is sealed, so this when must cover every subtype and a new Screen needs a branch
    // here. Lesson, Song and WarmUp need is-checks to read their arguments.
    when (screen) {
        Screen.Home      -> HomeScreen(nav)
        Screen.Map       -> LessonMapScreen(nav)
        is Screen.Lesson -> LessonScreen(screen.id, nav)
        Screen.PickSong  -> PickSongScreen(nav, initialQuery)
        is Screen.Song   -> SongScreen(screen.id, nav)
        Screen.Games     -> GamesScreen(nav)
        Screen.NoteGame  -> NoteGameScreen(nav)
        Screen.Rhythm    -> RhythmScreen(nav)
        Screen.WarmUps       -> WarmUpsScreen(nav)
        is Screen.WarmUp     -> WarmUpScreen(screen.index, nav)
        Screen.Metronome     -> MetronomeScreen(nav)
        Screen.Stickers      -> StickersScreen(nav)
        Screen.ParentGate -> ParentGateScreen(nav)
        Screen.Parent     -> ParentScreen(nav)
    }
}
