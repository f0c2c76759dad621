package com.ixtavel.pianostars.data

import com.ixtavel.pianostars.music.MusicNote
import com.ixtavel.pianostars.music.Notes
import com.ixtavel.pianostars.music.SongLibrary

/**
 * Lesson data is built here from two sources. Hand-written phrases go through p(), which assigns
 * fingers to each phrase. Library songs come through fromSong(), which takes their phrases as
 * SongLibrary stores them, with no finger assignment here.
 */
object Lessons {

    /** Build a phrase and assign fingers in one step. */
    private fun p(vararg s: String): List<List<MusicNote>> =
        s.map { Notes.assignFingers(Notes.phrase(it)) }

    /** Reuse library songs as lesson phrases, taking at most [n] phrases. */
    private fun fromSong(id: String, n: Int = 99): List<List<MusicNote>> =
        SongLibrary.byId(id)!!.phrases.take(n)

    /**
     * Built once, when Lessons is first touched, and kept in lesson-number order from 1 to 14.
     * Every song lookup runs here. An id missing from SongLibrary makes fromSong's !! throw.
     * If Jingle Bells had fewer than 8 phrases, it[7] would throw. Either failure surfaces on first access
     * to Lessons, not at the lesson that caused it. Lessons 12 and 14 keep only the first 2 and 4
     * song phrases. Lesson 13 picks phrases 0, 1, 2 and 7 and skips 3 to 6.
     */
    val all: List<Lesson> = listOf(

        // 1. Middle C -- hand position
        Lesson("l1", 1, "Hello Middle C", "🏠",
            "This is Middle C! It lives just left of the two black keys in the middle. " +
            "Play it with your thumb, finger one.",
            "Find the group of 2 black keys nearest the middle of the piano; C is the white key just left of them.",
            p("C:h:Mid- C:h:dle C:h:C C:h:hi",
              "C:q:one C:q:two C:q:three C:q:four"), bpm = 84, showHand = true),

        // 2. Finger numbers
        Lesson("l2", 2, "Finger Numbers", "✋",
            "Your fingers have numbers! Thumb is one, pointer is two, tall finger is three. " +
            "Let's play one, two, three!",
            "Right hand: 1 = thumb … 5 = pinky. Curve the fingers like holding a small ball.",
            p("C:q:1 D:q:2 E:h:3 D:q:2 C:q:1 C:h:_",
              "C:q:1 D:q:2 E:q:3 D:q:2 C:w:1"), bpm = 84, showHand = true),

        // 3. Steps: C D E
        Lesson("l3", 3, "C D E Stairs", "🪜",
            "C, D and E are like stairs. Walk up, then walk down!",
            "Stepping = moving to the very next key. Say the letter names out loud while playing.",
            p("C:q:Up D:q:the E:h:stairs E:q:down D:q:the C:h:stairs",
              "E:q:Down D:q:I C:h:go C:q:up D:q:I E:h:go"), bpm = 90),

        // 4. Song 1: Hot Cross Buns
        Lesson("l4", 4, "Hot Cross Buns", "🥐",
            "Your very first song! It only uses E, D and C. Fingers three, two, one.",
            "First real song. Use 'Listen' first, then play phrase by phrase.",
            fromSong("hot_cross_buns"), bpm = 96, songId = "hot_cross_buns"),

        // 5. More notes: F G
        Lesson("l5", 5, "Hello F and G", "🌳",
            "Meet F and G! Now all five fingers have a home: C D E F G. " +
            "That's the C position!",
            "C five-finger position: thumb on C, pinky on G.",
            p("C:q:C D:q:D E:q:E F:q:F G:h:G",
              "G:q:G F:q:F E:q:E D:q:D C:h:C"), bpm = 90, showHand = true),

        // 6. New rhythm: quarter notes
        Lesson("l6", 6, "Walking Quarter Notes", "🚶",
            "A quarter note is one beat. Walk, walk, walk, walk! " +
            "Each note gets one clap.",
            "Quarter note = 1 beat (filled head with a stem). Count '1, 2, 3, 4' steadily.",
            p("C:q:walk C:q:walk D:q:walk D:q:walk",
              "E:q:walk E:q:walk F:q:walk F:q:walk",
              "G:q:walk F:q:walk E:q:walk D:q:walk C:q:stop"), bpm = 96),

        // 7. New rhythm: half notes
        Lesson("l7", 7, "Slow Half Notes", "🐢",
            "A half note is slow like a turtle. Play it and hold for two beats: " +
            "one, two!",
            "Half note = 2 beats (hollow head with a stem). Keep the key down while counting.",
            p("C:h:tur- E:h:tle G:h:goes E:h:slow",
              "D:h:tur- F:h:tle E:h:goes C:h:home"), bpm = 96),

        // 8. New rhythm: whole notes
        Lesson("l8", 8, "Big Whole Notes", "🐘",
            "A whole note is big like an elephant! Hold it for four beats: " +
            "one, two, three, four.",
            "Whole note = 4 beats (hollow head, no stem).",
            p("C:w:El- G:w:e- E:w:phant",
              "D:q:big F:q:big E:h:big C:w:stomp"), bpm = 100),

        // 9. Song 2: Mary Had a Little Lamb
        Lesson("l9", 9, "Mary Had a Little Lamb", "🐑",
            "Mary's lamb uses E, D, C and a jump to G. Listen first, then you try!",
            "Mixes steps and one skip (E to G). Keep fingers on C-D-E-F-G.",
            fromSong("mary_lamb"), bpm = 100, songId = "mary_lamb"),

        // 10. Fun pattern: skips to G
        Lesson("l10", 10, "Frog Skips: C E G", "🐸",
            "Frogs skip over a key! Hop from C to E to G, like a frog.",
            "Skipping = jump over one key (a 3rd). Fingers 1-3-5.",
            p("C:q:hop E:q:hop G:h:hop E:q:hop C:q:hop C:h:_",
              "C:q:frog E:q:goes G:q:hop G:q:hop E:q:back C:h:home"), bpm = 90),

        // 11. Song 3: Ode to Joy
        Lesson("l11", 11, "Ode to Joy", "🎻",
            "A famous song by Beethoven! It walks up and down C D E F G.",
            "Watch the dotted quarter + eighth at the end of each line (long-short).",
            fromSong("ode_to_joy"), bpm = 92, songId = "ode_to_joy"),

        // 12. Song 4: Twinkle Twinkle
        Lesson("l12", 12, "Twinkle Twinkle", "⭐",
            "Twinkle has a new note: A! Stretch your pinky up past G to reach it.",
            "A sits just right of G. The hand shifts slightly; follow the finger numbers.",
            fromSong("twinkle", 2), bpm = 96, songId = "twinkle"),

        // 13. Song 5: Jingle Bells
        Lesson("l13", 13, "Jingle Bells", "🔔",
            "Jingle all the way! Lots of E's. Ready, set, jingle!",
            "Repeated notes: lift and re-press the key each time so the app hears every note.",
            fromSong("jingle_bells").let { listOf(it[0], it[1], it[2], it[7]) },
            bpm = 108, songId = "jingle_bells"),

        // 14. Song 6: Lightly Row (final graduation song)
        Lesson("l14", 14, "Graduation: Lightly Row", "🎓",
            "You did it! Last song on the map. Play Lightly Row like a sailor!",
            "Combines steps, skips and every note value learned so far.",
            fromSong("lightly_row", 4), bpm = 100, songId = "lightly_row")
    )

    /**
     * Linear search by the "l1".."l14" ids. It returns null for an unknown id. If two lessons ever
     * shared an id, the one earlier in all would win.
     */
    fun byId(id: String): Lesson? = all.firstOrNull { it.id == id }
}
