/*
 * Lists the destinations that Nav stacks. Because the class is sealed, when-expressions over it
 * can be exhaustive.
 */
package com.ixtavel.pianostars

sealed class Screen {
    data object Home : Screen()
    data object Map : Screen()
    /**
     * Data class equality compares id, so two Lesson entries with the same id are equal.
     */
    data class Lesson(val id: String) : Screen()
    data object PickSong : Screen()
    data class Song(val id: String) : Screen()
    data object Games : Screen()
    data object NoteGame : Screen()
    data object Rhythm : Screen()
    data object WarmUps : Screen()
    data class WarmUp(val index: Int) : Screen()
    data object Metronome : Screen()
    data object Stickers : Screen()
    data object ParentGate : Screen()
    data object Parent : Screen()
}
