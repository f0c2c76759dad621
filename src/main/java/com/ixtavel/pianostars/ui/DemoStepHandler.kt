package com.ixtavel.pianostars.ui

import androidx.compose.runtime.MutableState

// Lights the demo's current note; a negative index clears it.
private class DemoStepHandler(
    private val offset: Int,
    private val demoIdx: MutableState<Int>,
    private val demoKeyDown: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Index is relative to this part: offset 8, index 2 gives 10. Any negative index clears to
        // -1.
        demoIdx.value = if (index < 0) -1 else offset + index
        demoKeyDown.value = index >= 0
    }
}
