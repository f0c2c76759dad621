/*
 * Holds the shared Compose colour values in one object, so screens that use it read the same
 * palette.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.ui.graphics.Color

/** Design tokens: the app's colour palette. */
object PS {
    /**
     * Each literal is 0xAARRGGBB, and the leading FF alpha makes these colours fully opaque.
     */
    val bg = Color(0xFFFFF7E8)
    val ink = Color(0xFF2D1E5F)
    val soft = Color(0xFF7A6FA8)
    val purple = Color(0xFF7C4DFF)
    val pink = Color(0xFFFF5CA8)
    val orange = Color(0xFFFF9F1C)
    val green = Color(0xFF2EC4B6)
    val blue = Color(0xFF3A86FF)
    val yellow = Color(0xFFFFD23F)
    val red = Color(0xFFFF4D6D)
    val card = Color.White
}
