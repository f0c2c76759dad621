package com.ixtavel.pianostars.ui

/** Y coordinate for staff step `i`, measured from `top` in half-gaps. */
private fun stepY(top: Float, gap: Float) = { i: Int -> top + (38 - i) * gap / 2f }
