package com.ixtavel.pianostars.ui

import androidx.compose.runtime.MutableState
import com.ixtavel.pianostars.AppServices

/** Confirmed reset: wipe the stored progress and close the dialog. */
internal class ResetConfirmYes(
    private val app: AppServices,
    private val confirmReset: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Wipe first, then close; if reset() throws, the dialog stays open.
     */
    override fun invoke() {
        app.store.reset()
        confirmReset.value = false
    }
}
