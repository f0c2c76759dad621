package com.ixtavel.pianostars.ui

import com.ixtavel.pianostars.AppServices

/**
 * Sound switch callback: copies the stored state with only soundOn changed.
 */
internal class SoundToggle(
    private val app: AppServices,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = app.store.update { it.copy(soundOn = enabled) }
}
