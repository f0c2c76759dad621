package com.ixtavel.pianostars.ui

// Passes the frame time through unchanged.
private val now: (Long) -> Long = { it }
