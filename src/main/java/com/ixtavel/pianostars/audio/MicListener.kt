package com.ixtavel.pianostars.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.ixtavel.pianostars.music.Notes

/**
 * Microphone pitch follower: captures in a background thread, runs YIN on
 * overlapping hops at ~43Hz, and delivers *discrete* note events (via
 * [NoteTracker]) on the main thread plus a throttled level for the UI.
 *
 * Call [start] only while already holding RECORD_AUDIO permission.
 */
class MicListener {
    /**
     * At 44100 Hz a 1024-sample hop gives about 43 YIN runs per second, each on a window that
     * overlaps the previous one by half.
     */
    private val sampleRate = 44100
    private val frameSize = 2048                 // ~46ms analysis window
    private val hopSize = frameSize / 2          // ~23ms per read/YIN run

    // Note stability/onset tuning lives in NoteTracker.
    val tracker = NoteTracker()
    @Volatile var muted = false
    @Volatile private var running = false
    private var thread: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Mic sensitivity: 0 Quiet(0.02) · 1 Normal(0.01) · 2 Loud(0.005). */
    fun setSensitivity(level: Int) {
        tracker.minRms = when (level) { 0 -> 0.02f; 2 -> 0.005f; else -> 0.01f }
    }

    val isRunning get() = running

    fun start(onNote: (Int) -> Unit, onLevel: (Float, Int) -> Unit): Boolean {
        if (running) return true
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) return false

        val record = try {
            // The buffer holds at least two analysis frames of 16-bit samples (2048 × 2 bytes × 2
            // = 8192 bytes), or the platform minimum if that is larger.
            AudioRecord(
                MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, frameSize * 2 * 2)
            )
        } catch (_: Exception) { return false }
        if (record.state != AudioRecord.STATE_INITIALIZED) { record.release(); return false }

        // Set before the thread starts, because its loops exit as soon as this reads false.
        running = true
        tracker.reset()

        val t = Thread({
            val pitch = YinPitchDetector(sampleRate, frameSize)
            val readBuf = ShortArray(hopSize)
            val analysis = FloatArray(frameSize)
            var lastLevelAt = 0L
            try {
                record.startRecording()
                while (running) {
                    var filled = 0
                    while (filled < hopSize && running) {
                        val n = record.read(readBuf, filled, hopSize - filled)
                        if (n > 0) filled += n else break
                    }
                    // A short read drops the partial hop, so the window only ever advances by
                    // whole hops.
                    if (filled < hopSize) continue

                    // slide the analysis window by one hop and append new audio
                    System.arraycopy(analysis, hopSize, analysis, 0, frameSize - hopSize)
                    // Dividing by 32768 maps 16-bit samples into [-1, 1).
                    for (i in 0 until hopSize) analysis[frameSize - hopSize + i] = readBuf[i] / 32768f
                    val rms = YinPitchDetector.rms(analysis)

                    // While muted, detection is held back and the tracker is reset.
                    if (muted) { tracker.reset(); continue }

                    // Below the loudness floor YIN is skipped and -1 marks the frame unvoiced.
                    val freq = if (rms >= tracker.minRms) pitch.detect(analysis) else -1.0
                    val event = tracker.process(freq, rms)
                    val now = System.currentTimeMillis()

                    // Rechecked on the main thread so nothing is delivered after stop().
                    if (event != null) mainHandler.post { if (running) onNote(event) }
                    if (now - lastLevelAt > 60) {           // ~16Hz for the UI
                        lastLevelAt = now
                        // The level callback gets the raw per-frame pitch, not the tracker's
                        // committed note.
                        val midi = if (freq > 0) Math.round(Notes.midiFromFreq(freq)).toInt() else -1
                        mainHandler.post { if (running) onLevel(rms, midi) }
                    }
                }
            } catch (_: Exception) {
                // The capture has ended, so a later start opens the mic again.
                running = false
            } finally {
                try { record.stop() } catch (_: Exception) {}
                record.release()
            }
        }, "mic")
        t.start()
        thread = t
        return true
    }

    fun stop() {
        running = false
        // Waits at most 500 ms; the capture thread releases the recorder itself when its loop
        // ends.
        thread?.join(500)
        thread = null
    }
}
