package com.ixtavel.pianostars.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtavel.pianostars.AppServices
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen
import com.ixtavel.pianostars.data.Badges
import com.ixtavel.pianostars.data.Lessons
import com.ixtavel.pianostars.data.Progress

/** Inside the Home grid: header, main tiles, and full-width footer actions. */
private class HomeGridContent(
    private val p: Progress,
    private val tileH: Dp,
    private val app: AppServices,
    private val nav: Nav,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        with(scope) {
            // The header uses its own span; the tile rows take one cell each.
            item(span = HomeGridHeaderSpan) { HomeGridHeader(p) }
            item { HomeGridFirstRow(tileH, p, app, nav) }
            item { HomeGridSecondRow(tileH, app, nav) }
            item { HomeGridThirdRow(tileH, app, nav) }

            // Subtitle shows earned over total stickers, for example 3/10.
            item {
                Tile("Stickers", "🏅", PS.orange, Modifier.height(tileH),
                    "${p.badges.size}/${Badges.all.size}") { app.say("Your stickers!"); nav.go(Screen.Stickers) }
            }

            // Footer row: first unlocked lesson without stars (if any) next to the Grown-ups button.
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Picks the lowest-index lesson that is unlocked and has no stars; a missing stars
                // entry counts as zero. It is null once every unlocked lesson has stars.
                val next = Lessons.all.indices.firstOrNull {
                    p.isUnlocked(it) && (p.lessonStars[Lessons.all[it].id] ?: 0) == 0
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (next != null) {
                        BigButton(
                            "Next: ${Lessons.all[next].title}",
                            Lessons.all[next].emoji,
                            PS.green,
                            Modifier.weight(1f),
                        ) { nav.go(Screen.Lesson(Lessons.all[next].id)) }
                    } else {
                        // Takes the weighted space when there is no next lesson, so the Grown-ups
                        // button stays at the right edge.
                        Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.width(12.dp))
                    BigButton(
                        "Grown-ups",
                        "👪",
                        PS.soft,
                        fontSize = 15.sp,
                    ) { nav.go(Screen.ParentGate) }
                }
            }
        }
    }
}
