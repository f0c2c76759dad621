/*
 * Converts between MIDI numbers, note names, frequencies and staff positions, and turns compact
 * phrase text into MusicNote lists. phrase splits the text into tokens and passes each pitch to
 * parse; assignFingers then works on staffStep values, so hand positions are counted in letter
 * steps, not semitones. Every member reads only fixed tables, keeping no state between calls.
 */
package com.ixtavel.pianostars.music

import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object Notes {
    private val NAMES = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val LETTER_STEP = mapOf('C' to 0, 'D' to 1, 'E' to 2, 'F' to 3, 'G' to 4, 'A' to 5, 'B' to 6)
    private val LETTER_SEMI = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)
    private val WHITE = setOf(0, 2, 4, 5, 7, 9, 11)
    private val DUR = mapOf("e" to 0.5f, "q" to 1f, "dq" to 1.5f, "h" to 2f, "dh" to 3f, "w" to 4f)

    /**
     * The double modulo keeps negative MIDI values in range: -1 gives 11, so B.
     */
    fun name(midi: Int) = NAMES[((midi % 12) + 12) % 12]
    fun letter(midi: Int) = name(midi)[0]
    /**
     * MIDI 60 gives 60 / 12 - 1 = 4, so C4.
     */
    fun nameWithOctave(midi: Int) = "${name(midi)}${midi / 12 - 1}"
    fun freq(midi: Int) = 440.0 * 2.0.pow((midi - 69) / 12.0)
    fun midiFromFreq(f: Double) = 69.0 + 12.0 * log2(f / 440.0)
    fun isWhite(midi: Int) = ((midi % 12) + 12) % 12 in WHITE

    /** Diatonic letter step used for on-staff positioning. */
    fun staffStep(midi: Int): Int = (midi / 12 - 1) * 7 + (LETTER_STEP[letter(midi)] ?: 0)

    /** "C4", "F#5", "Bb3" → MIDI. */
    fun parse(s: String): Int {
        val t = s.trim()
        val letter = t[0].uppercaseChar()
        var semi = LETTER_SEMI[letter] ?: error("bad note $s")
        var idx = 1
        when {
            idx < t.length && t[idx] == '#' -> { semi += 1; idx++ }
            idx < t.length && t[idx] == 'b' -> { semi -= 1; idx++ }
        }
        // With no octave digits the note sits in octave 4: "C" gives 60.
        val octave = if (idx < t.length) t.substring(idx).toInt() else 4
        return 12 * (octave + 1) + semi
    }

    /** "C4:q:do F4:h:fa" → notes with lyrics ("_" = none). */
    fun phrase(src: String): List<MusicNote> = src.trim().split(Regex("\\s+")).map { tok ->
        val p = tok.split(":")
        // A missing duration means a quarter; an unknown code throws.
        val beats = DUR[p.getOrElse(1) { "q" }] ?: error("bad duration in $tok")
        // A tilde in a lyric stands for a space.
        val lyric = p.getOrElse(2) { "" }.let { if (it == "_") "" else it.replace('~', ' ') }
        MusicNote(parse(p[0]), beats, lyric)
    }

    /** Five-finger position: the thumb starts on the lowest note of the opening span
     *  and shifts whenever a note falls outside it. */
    fun assignFingers(notes: List<MusicNote>): List<MusicNote> {
        if (notes.isEmpty()) return notes
        val steps = notes.map { staffStep(it.midi) }
        var home = steps[0]
        var high = steps[0]
        for (s in steps) {
            // Widens the opening span until it would exceed four steps; for C D E F G A, the A
            // would make five, so the span stays C to G.
            if (max(high, s) - min(home, s) > 4) break
            home = min(home, s)
            high = max(high, s)
        }
        var thumb = home
        return notes.mapIndexed { i, n ->
            val st = steps[i]
            when {
                st < thumb -> thumb = st
                // If the thumb is on C and an A arrives five steps up, the thumb moves to D and
                // the A gets finger 5.
                st > thumb + 4 -> thumb = st - 4
            }
            n.copy(finger = st - thumb + 1)
        }
    }

    /**
     * Picks the largest named length not above beats; anything under 1 is "eighth".
     */
    fun durationName(beats: Float) = when {
        beats >= 4f -> "whole"
        beats >= 3f -> "dotted half"
        beats >= 2f -> "half"
        beats >= 1.5f -> "dotted quarter"
        beats >= 1f -> "quarter"
        else -> "eighth"
    }
}
