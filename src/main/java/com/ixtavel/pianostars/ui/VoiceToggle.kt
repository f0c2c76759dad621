package com.ixtavel.pianostars.ui

import com.ixtavel.pianostars.AppServices

/**
 * Voice prompts switch callback: copies the stored state with only voiceOn changed.
 */
internal class VoiceToggle(
    private val app: AppServices,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = app.store.update { it.copy(voiceOn = enabled) }
}
