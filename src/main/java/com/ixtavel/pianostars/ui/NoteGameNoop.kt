/*
 * Callback for a level and midi pair that ignores both values.
 */
package com.ixtavel.pianostars.ui

internal object NoteGameNoop : (Float, Int) -> Unit {
    override fun invoke(
        level: Float,
        midi: Int,
    ) {
    }
}
