package com.ixtavel.pianostars.ui

import androidx.compose.runtime.MutableState

/**
 * Only opens the confirmation; nothing is wiped until ResetConfirmYes runs.
 */
internal class ResetConfirmOpen(
    private val confirmResetDelegate: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        confirmResetDelegate.value = true
    }
}
