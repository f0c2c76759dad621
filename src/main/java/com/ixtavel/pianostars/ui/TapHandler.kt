/*
 * Builds a tap callback that ignores the tap offset and passes index i to onTapNote.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.ui.geometry.Offset

private fun tapHandler(onTapNote: (Int) -> Unit, i: Int): (Offset) -> Unit =
    { onTapNote(i) }
