/*
 * Sends each midi value to whatever handler currently sits in handlerRef's first slot.
 */
package com.ixtavel.pianostars.ui

internal class NoteGameHandler(
    private val handlerRef: Array<(Int) -> Unit>,
) : (Int) -> Unit {
    override fun invoke(midi: Int) {
        handlerRef[0](midi)
    }
}
