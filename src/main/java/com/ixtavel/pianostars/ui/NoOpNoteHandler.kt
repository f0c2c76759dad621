package com.ixtavel.pianostars.ui

/**
 * Ignores every MIDI value. It holds no state, so one shared instance serves all uses.
 */
private object NoOpNoteHandler : (Int) -> Unit {
    override fun invoke(midi: Int) {
        // Nothing to do by default.
    }
}
