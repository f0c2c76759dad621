/*
 * Draws dashed lines joining consecutive lesson nodes on the map. A segment is yellow once the
 * lesson where it starts has at least one star, and pale otherwise. xs must hold at least n
 * entries.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixtavel.pianostars.data.Lessons
import com.ixtavel.pianostars.data.Progress

private class LessonMapPathDrawer(
    private val n: Int,
    private val xs: List<Dp>,
    private val rowH: Dp,
    private val node: Dp,
    private val p: Progress,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            // n nodes give n - 1 segments, and an n of 0 or 1 draws nothing.
            for (i in 0 until n - 1) {
                // The y value is the row's top plus half a node plus 20dp. For example, with rowH
                // 120dp, node 64dp and i = 1, y is 172dp.
                val a = Offset(xs[i].toPx(), (rowH * i + node / 2 + 20.dp).toPx())
                val b = Offset(xs[i + 1].toPx(), (rowH * (i + 1) + node / 2 + 20.dp).toPx())
                val done = (p.lessonStars[Lessons.all[i].id] ?: 0) > 0
                drawLine(
                    if (done) PS.yellow else Color(0xFFD9D2EE), a, b,
                    strokeWidth = 14f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(28f, 22f)),
                )
            }
        }
    }
}
