/*
 * Callback that sets the shared demo key-down flag back to false.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.runtime.MutableState

private class ClearDemoKeyDown(
    private val demoKeyDown: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Leaves demoIdx unchanged, unlike DemoStepHandler's negative-index call.
        demoKeyDown.value = false
    }
}
