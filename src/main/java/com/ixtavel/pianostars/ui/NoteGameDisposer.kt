/*
 * Cleanup for the note game's disposable effect: it stops the app microphone when the effect is
 * disposed.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.runtime.DisposableEffectResult

import com.ixtavel.pianostars.AppServices

internal class NoteGameDisposer(
    private val app: AppServices,
) : DisposableEffectResult {
    override fun dispose() {
        app.mic.stop()
    }
}
