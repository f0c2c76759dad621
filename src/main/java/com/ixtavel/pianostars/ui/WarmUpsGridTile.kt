/*
 * Draws one warm-up grid cell. The first two parts of the item's Triple become the tile's emoji
 * and title. A click opens the warm-up with the same index as the cell.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen

internal class WarmUpsGridTile(
    private val items: List<Any?>,
    private val nav: Nav,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The third part of the Triple is not used here.
        val (emoji, title, _) = (items[index] as Triple<String, String, Any?>)
        // Colors cycle by position every five tiles. For example, index 7 gives 7 % 5 = 2, which
        // is pink.
        val color = listOf(PS.green, PS.blue, PS.pink, PS.orange, PS.purple)[index % 5]
        Tile(
            emoji,
            title,
            color,
            Modifier.height(160.dp),
            onClick = { nav.go(Screen.WarmUp(index)) },
        )
    }
}
