/*
 * Defines the fixed warm-up list; each entry pairs a title and an emoji with phrases parsed by
 * Notes.phrase and fingered by Notes.assignFingers.
 */
package com.ixtavel.pianostars.data

import com.ixtavel.pianostars.music.MusicNote
import com.ixtavel.pianostars.music.Notes

/** The 🎹 Warm-ups: light hand exercises for little fingers. */
object WarmUps {

    /**
     * Note letters carry no octave, so each pitch lands in octave 4, from C4 up to G4.
     */
    val all: List<Triple<String, String, List<List<MusicNote>>>> = listOf(
        Triple("Thumb & Pointer", "👍", p("C:q:1 D:q:2 C:q:1 D:q:2 C:q:1 D:q:2 C:h:1")),
        Triple("Five-Finger Walk", "🖐️", p("C:q:1 D:q:2 E:q:3 F:q:4 G:h:5 G:q:5 F:q:4 E:q:3 D:q:2 C:h:1")),
        Triple("Frog Hops", "🐸", p("C:q:1 E:q:3 G:q:5 E:q:3 C:h:1")),
        Triple("Spider Fingers", "🕷️", p("C:e:1 D:e:2 E:e:3 D:e:2 C:e:1 D:e:2 E:e:3 D:e:2 C:h:1")),
        Triple("Rainbow Up & Down", "🌈", p("C:q:1 E:q:3 D:q:2 F:q:4 E:q:3 G:q:5 F:q:4 D:q:2 C:h:1")),
    )

    private fun p(vararg s: String): List<List<MusicNote>> = s.map { Notes.assignFingers(Notes.phrase(it)) }
}
