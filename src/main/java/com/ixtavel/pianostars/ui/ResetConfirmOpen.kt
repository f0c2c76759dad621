/*
 * A no-argument callback that sets confirmReset to true; ResetConfirmNo and ResetConfirmYes set
 * the same state back to false.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.runtime.MutableState

internal class ResetConfirmOpen(
    private val confirmReset: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        confirmReset.value = true
    }
}
