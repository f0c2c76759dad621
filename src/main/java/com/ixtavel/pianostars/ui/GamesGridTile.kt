/*
 * Draws one games grid cell. The item at the index is read as a pair of (title, description,
 * color) and a screen. It is shown as a 170 dp Tile, and a click sends nav to that screen.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen

internal class GamesGridTile(
    private val items: List<Any?>,
    private val nav: Nav,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Each item must be a Pair whose first part is a Triple of two strings and a Color.
        val (p, screen) =
            (items[index] as Pair<Triple<String, String, Color>, Screen>)
        val (title, desc, color) = p
        Tile(
            title,
            desc,
            color,
            Modifier.height(170.dp),
            onClick = { nav.go(screen) },
        )
    }
}
