package com.ixtavel.pianostars.audio

import com.ixtavel.pianostars.music.Notes
import kotlin.math.roundToInt

/**
 * Reduces the noisy stream of per-frame pitch estimates into discrete, stable
 * note events. A note is emitted only once the raw detection has been stable for
 * several consecutive frames (kills warble), and re-playing the *same* pitch
 * requires a fresh attack (re-articulation) — sustained notes are ignored.
 *
 * Without a fresh attack, a move to a *different* pitch class that is held for
 * [legatoFrames] frames also counts as a new note.
 */
class NoteTracker(
    var minRms: Float = 0.01f,             // ignore audio below this loudness
    private val stableFrames: Int = 2,     // consecutive agreeing frames to commit
    private val onsetRatio: Float = 1.8f,  // RMS jump needed for an attack
    private val refractoryFrames: Int = 5, // min gap between onsets
    private val pendingFrames: Int = 8,    // window to confirm a pending onset
    private val legatoFrames: Int = 5      // frames held to accept a cross-pitch retrigger
) {
    private var lastEmitted = -1
    private var candidate = -1
    private var count = 0
    /**
     * Starting at MAX_VALUE makes the ratio tests fail, so no onset can fire on the first two
     * frames after reset.
     */
    private var prevRms = Float.MAX_VALUE
    private var prev2Rms = Float.MAX_VALUE
    private var minSince = Float.MAX_VALUE
    /**
     * Starts high so the refractory gap never blocks the first onset.
     */
    private var sinceOnset = 999           // frames since the last onset impulse
    private var onsetPending = false       // a fresh attack happened, pitch not yet confirmed

    fun reset() {
        lastEmitted = -1; candidate = -1; count = 0
        prevRms = Float.MAX_VALUE; prev2Rms = Float.MAX_VALUE; minSince = Float.MAX_VALUE
        sinceOnset = 999; onsetPending = false
    }

    /** Feed one frame. Returns a MIDI number on a new/registered note, else null. */
    fun process(freq: Double, rms: Float): Int? {
        // ── 1. onset / attack detection ──
        // An attack needs a clear loudness jump, well above the noise floor.
        val isOnset = rms >= minRms * 1.5f &&
            rms > minSince * onsetRatio &&
            rms > prev2Rms * 1.4f &&
            sinceOnset >= refractoryFrames
        if (isOnset) {
            sinceOnset = 0
            // Open a pending window for this attack; don't decide yet — wait to hear
            // the pitch stabilize. Re-anchor the energy floor at this very loud moment.
            minSince = rms
            onsetPending = true
            candidate = -1; count = 0
        } else {
            sinceOnset++
            minSince = minOf(minSince, rms)
            // Eight hops is about 186 ms to confirm an attack's pitch.
            if (sinceOnset > pendingFrames) onsetPending = false   // pending window elapsed → sustain/legato
        }
        prev2Rms = prevRms; prevRms = rms

        // Onset state is already updated, so an attack on a silent or unpitched frame stays
        // pending.
        if (rms < minRms || freq <= 0.0) { candidate = -1; count = 0; return null }

        val midi = Notes.midiFromFreq(freq)
        val roundedF = midi.roundToInt()
        // Skip ambiguous frames (e.g. a soft resonance at an in-between pitch) so
        // they can't steal frames from the real note and stall its stability count.
        if (Math.abs(midi - roundedF) > 0.45) return null
        if (roundedF == candidate) count++ else { candidate = roundedF; count = 1 }

        val isStable = count >= stableFrames
        // Same-pitch replay needs a *fresh confirmed attack*; a move to another pitch
        // class needs a short stable hold (legato).
        if (onsetPending && isStable) { onsetPending = false; lastEmitted = roundedF; return roundedF }
        // Comparing pitch classes means an octave jump such as 60→72 never retriggers here; it
        // also needs a note emitted since reset.
        if (!onsetPending && lastEmitted >= 0 && count >= legatoFrames &&
            roundedF % 12 != lastEmitted % 12) { lastEmitted = roundedF; return roundedF }
        return null
    }
}
