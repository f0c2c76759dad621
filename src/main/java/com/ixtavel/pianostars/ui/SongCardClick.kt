package com.ixtavel.pianostars.ui

import androidx.compose.ui.geometry.Offset

// Tap handler for SongCard: calls onClick, ignoring the tap position.
internal class SongCardClick(private val onClick: () -> Unit) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        // The tap Offset is dropped, so every tap on the card acts the same.
        onClick()
    }
}
