package com.ixtavel.pianostars.audio

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Wraps TextToSpeech for speaking text aloud. No-op until ready. */
class Speaker(context: Context) {
    private lateinit var tts: TextToSpeech
    private var ready = false
    var enabled: Boolean = true

    init {
        // Initialisation is asynchronous; say() is dropped until this callback reports success.
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                // A failed language change is ignored and the engine keeps its own.
                try { tts.setLanguage(Locale.getDefault()) } catch (_: Exception) {}
                tts.setSpeechRate(0.9f)
                tts.setPitch(1.25f)   // slightly higher voice
            }
        }
    }

    /** Speak [text], stopping anything currently being said and skipping symbol characters. */
    fun say(text: String) {
        if (!enabled || !ready) return
        // Removes Unicode "other symbol" and unassigned code points.
        val clean = text.replace(Regex("[\\p{So}\\p{Cn}]"), "")   // strip emoji glyphs
        // QUEUE_FLUSH cuts off any speech in progress.
        tts.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "ps")
    }

    fun stop() { if (ready) tts.stop() }

    fun shutdown() { tts.shutdown() }
}
