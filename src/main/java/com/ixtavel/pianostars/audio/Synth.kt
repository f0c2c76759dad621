/*
 * Synthesizes piano notes, clicks and a kick drum as float sample buffers and mixes them on one
 * dedicated thread into a 16-bit mono AudioTrack stream. render() builds and caches a note's
 * samples. add() starts the mixer if needed and queues a Voice under the shared lock. loop()
 * drains the voices chunk by chunk, fading each one out after its releaseAt sample. playSequence()
 * times notes from beats and bpm, suspending between them, and stop() ends the loop and drops
 * queued voices.
 */
package com.ixtavel.pianostars.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.ixtavel.pianostars.music.MusicNote
import com.ixtavel.pianostars.music.Notes
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Polyphonic piano voice. 7-harmonic waveform with a soft attack. Mixes on ONE
 * background thread writing pre-summed 512-sample buffers.
 */
class Synth {

    // True only while playSequence() is running.
    @Volatile var isPlayingSequence = false
        private set
    private val sr = 44100
    /**
     * Rendered notes keyed by MIDI number and never evicted; each distinct note keeps 79,380
     * floats.
     */
    private val cache = HashMap<Int, FloatArray>()

    // ---- mixing thread state -------------------------------------------
    private class Voice(val buf: FloatArray, val gain: Float, var releaseAt: Int) {
        // pos is the next sample to mix; fade falls from 1 to 0 once pos reaches releaseAt.
        var pos = 0; var fade = 1f
    }
    private val voices = ArrayList<Voice>()
    private val lock = Any()
    @Volatile private var running = false
    private var thread: Thread? = null

    // ---- render one note -----------------------------------------------
    private fun render(midi: Int): FloatArray {
        cache[midi]?.let { return it }
        val f0 = Notes.freq(midi).toDouble()
        val secs = 1.8
        // 44100 * 1.8 gives 79,380 samples per note.
        val n = (sr * secs).toInt()
        val amps = floatArrayOf(1.0f, 0.55f, 0.30f, 0.18f, 0.10f, 0.06f, 0.035f)
        val out = FloatArray(n)
        for (i in 0 until n) {
            val t = i.toDouble() / sr
            var s = 0.0
            for (h in 0 until 7) {
                // Partial h+1 is stretched by 0.0003*(h+1)^2; for example, the seventh partial
                // sits at 7 * 1.0147 = 7.1029 times f0.
                val hf = f0 * (h + 1) * (1 + 0.0003 * (h + 1) * (h + 1)) // piano inharmonicity
                // Partials above sr/2.2 (about 20,045 Hz) are skipped, and because hf grows with
                // h, break drops every higher partial too.
                if (hf > sr / 2.2) break
                val decay = exp(-t * (1.6 + h * 0.9))                     // higher partials die faster
                s += amps[h] * decay * sin(2 * PI * hf * t)
            }
            // A linear ramp over the first 4 ms (176 samples) softens the note onset.
            val attack = if (t < 0.004) t / 0.004 else 1.0
            out[i] = (s * attack * 0.32).toFloat()
        }
        cache[midi] = out
        return out
    }

    // ---- mixer thread --------------------------------------------------
    fun start() {
        // Repeated calls are no-ops while the mixer runs, so add() can call this on every note.
        if (running) return
        running = true
        thread = Thread({ loop() }, "synth").apply { priority = Thread.MAX_PRIORITY; start() }
    }

    fun stop() {
        running = false
        // Waits up to 300 ms for loop() to leave its while, after which it stops and releases the
        // track itself.
        thread?.join(300)
        thread = null
        synchronized(lock) { voices.clear() }
    }

    private fun loop() {
        val chunk = 512
        val minBuf = AudioTrack.getMinBufferSize(
            sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(sr)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(minBuf, chunk * 8))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (_: Exception) { running = false; return }

        track.play()
        val mix = FloatArray(chunk)
        val pcm = ShortArray(chunk)

        while (running) {
            java.util.Arrays.fill(mix, 0f)
            synchronized(lock) {
                val it = voices.iterator()
                while (it.hasNext()) {
                    val v = it.next()
                    var i = 0
                    while (i < chunk && v.pos < v.buf.size && v.fade > 0f) {
                        // Fade drops by 1/3528 per sample, reaching zero after 3528 samples.
                        if (v.pos >= v.releaseAt) v.fade -= (1f / (sr * 0.08f)) // ~80ms release
                        mix[i] += v.buf[v.pos] * v.gain * v.fade.coerceAtLeast(0f)
                        v.pos++; i++
                    }
                    // Unfinished voices keep their pos and continue in the next chunk.
                    if (v.pos >= v.buf.size || v.fade <= 0f) it.remove()
                }
            }
            // Clipped to ±1, then scaled by 32000, which stays below Short.MAX_VALUE.
            for (i in 0 until chunk) pcm[i] = (mix[i].coerceIn(-1f, 1f) * 32000).toInt().toShort()
            track.write(pcm, 0, chunk)   // blocks on the buffer -> steady 512-sample pulses
        }
        track.stop(); track.release()
    }

    private fun add(buf: FloatArray, gain: Float, holdSec: Double) {
        start()
        synchronized(lock) {
            // The oldest voice is dropped first, so at most 13 voices play at once.
            if (voices.size > 12) voices.removeAt(0)          // cap polyphony
            // The hold is converted to samples and capped at the buffer length; holdSec 1.0 gives
            // 44100.
            voices.add(Voice(buf, gain, (holdSec * sr).toInt().coerceAtMost(buf.size)))
        }
    }

    // ---- public API ----------------------------------------------------
    fun noteOn(midi: Int, holdSec: Double = 1.0, gain: Float = 1f) = add(render(midi), gain, holdSec)

    // Click: a damped sine burst. accent=true plays the higher, louder tone.
    fun click(accent: Boolean) = add(if (accent) clickHiBuf else clickBuf, 1f, 1.0)

    // Drum kick (deep sine thump with a pitch drop).
    fun drum() = add(drumBuf, 1f, 1.0)

    private val clickBuf by lazy {
        val n = (sr * 0.050).toInt(); val f = 1800.0
        FloatArray(n) { i -> val t = i.toDouble() / sr; (sin(2 * PI * f * t) * exp(-t * 90.0) * 0.6).toFloat() }
    }
    private val clickHiBuf by lazy {
        val n = (sr * 0.060).toInt(); val f = 2600.0
        FloatArray(n) { i -> val t = i.toDouble() / sr; (sin(2 * PI * f * t) * exp(-t * 70.0) * 0.8).toFloat() }
    }
    private val drumBuf by lazy {                             // 250 ms kick
        val n = (sr * 0.25).toInt(); val f1 = 160.0; val f2 = 55.0
        FloatArray(n) { i -> val t = i.toDouble() / sr
            val f = f1 * exp(-t * 18.0) + f2                  // pitch drop toward 55 Hz
            (sin(2 * PI * f * t) * exp(-t * 14.0) * 0.9).toFloat() }
    }

    /** Pre-renders the given notes so their first playback needs no rendering. */
    fun warmUp(notes: Collection<Int>) { for (m in notes) render(m) }

    /**
     * Play a sequence of notes. Suspends while the song plays.
     */
    suspend fun playSequence(
        notes: List<MusicNote>, bpm: Int,
        onRelease: () -> Unit = {}, onNote: (index: Int) -> Unit
    ) {
        isPlayingSequence = true
        try {
            val beatMs = 60000.0 / bpm
            for ((i, n) in notes.withIndex()) {
                onNote(i)
                // For example, at 120 bpm beatMs is 500, so a one-beat note is held 0.46 s,
                // onRelease fires after 410 ms, and the next note follows 90 ms later.
                val ms = n.beats * beatMs
                noteOn(n.midi, holdSec = (ms / 1000.0) * 0.92, gain = 1f)
                val held = (ms * 0.82).toLong()
                delay(held)
                onRelease()
                delay(ms.toLong() - held)
            }
            // -1 marks the end of the sequence. If the coroutine is cancelled, delay throws and
            // this call is skipped, but the finally block still clears the flag.
            onNote(-1)
        } finally {
            isPlayingSequence = false
        }
    }

}
