package com.ixtavel.pianostars

import androidx.compose.runtime.MutableState
import com.ixtavel.pianostars.audio.MicListener
import com.ixtavel.pianostars.audio.Speaker
import com.ixtavel.pianostars.audio.Synth
import com.ixtavel.pianostars.data.ProgressStore

/** Holds the singletons + small helpers shared across screens. */
class AppServices(
    val store: ProgressStore,
    val synth: Synth,
    val mic: MicListener,
    val speaker: Speaker?,
    val micGranted: MutableState<Boolean>,
    val micAsked: MutableState<Boolean>,
    val requestMic: () -> Unit,
) {
    /** Set once Home has said its greeting, so it is said once per AppServices. */
    var greeted = false

    /** Say a line out loud if there is a speaker. Respects the per-profile
     *  voice switch, re-read on every call, so a change takes effect on the next line spoken
     *  without rebuilding the speaker. */
    fun say(text: String) {
        speaker?.let {
            it.enabled = store.progress.voiceOn
            it.say(text)
        }
    }

    /** Cut whatever is being spoken. */
    fun hush() { speaker?.stop() }
}
