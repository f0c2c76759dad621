/*
 * Holds one particle's values: x, y, vy and rot can be reassigned, while vx, color, size and vr
 * stay fixed.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.ui.graphics.Color

internal class Particle(
    var x: Float,
    var y: Float,
    val vx: Float,
    var vy: Float,
    val color: Color,
    val size: Float,
    var rot: Float,
    val vr: Float,
)
