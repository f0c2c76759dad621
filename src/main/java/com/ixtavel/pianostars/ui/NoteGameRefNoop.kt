/*
 * Midi handler that ignores every value it is given.
 */
package com.ixtavel.pianostars.ui

internal object NoteGameRefNoop : (Int) -> Unit {
    override fun invoke(midi: Int) {
    }
}
