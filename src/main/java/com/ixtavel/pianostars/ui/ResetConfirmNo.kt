/*
 * A no-argument callback that sets the shared confirmReset state to false on each call, undoing
 * ResetConfirmOpen.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.runtime.MutableState

internal class ResetConfirmNo(
    private val confirmReset: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        confirmReset.value = false
    }
}
