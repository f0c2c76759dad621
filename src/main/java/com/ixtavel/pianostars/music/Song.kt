package com.ixtavel.pianostars.music

/**
 * A song is represented as ordered phrases, flattened into playable [MusicNote]s.
 */
data class Song(
    val id: String,
    val title: String,
    val emoji: String,
    val category: String,
    val bpm: Int,
    val phrases: List<List<MusicNote>>,
    val aliases: List<String> = emptyList(),
    val origin: String = "Traditional",
) {
    val allNotes: List<MusicNote>
        get() = phrases.flatten()

    /** Level (1 to 3) is derived from the range, rhythm and length of the playable material. */
    val level: Int
        get() {
            val all = phrases.flatten()
            val compactOneOctave = all.all { it.midi in 60..67 }
            // Any note shorter than one beat counts, such as a 0.5-beat note.
            val hasSixteenth = all.any { it.beats < 1f }
            val leavesComfortableRange = all.any { it.midi !in 60..69 }
            // Needs at least one note, since maxOf throws on an empty list. A span over 9
            // semitones, e.g. 60 to 70, counts as wide.
            val widerThanSixth = all.maxOf { it.midi } - all.minOf { it.midi } > 9
            val manyEvents = all.size > 40

            return when {
                compactOneOctave && !hasSixteenth && !manyEvents -> 1
                leavesComfortableRange && (hasSixteenth || widerThanSixth || manyEvents) -> 3
                else -> 2
            }
        }
}
