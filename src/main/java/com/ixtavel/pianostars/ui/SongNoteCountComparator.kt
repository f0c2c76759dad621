package com.ixtavel.pianostars.ui

import com.ixtavel.pianostars.music.Song

// Orders songs by their number of notes, fewest first.
class SongNoteCountComparator<T> : Comparator<T> {
    override fun compare(
        o1: T,
        o2: T,
    ): Int {
        // Both arguments must be Song, or the cast throws ClassCastException; equal note counts
        // compare as 0.
        return compareValues((o1 as Song).allNotes.size, (o2 as Song).allNotes.size)
    }
}
