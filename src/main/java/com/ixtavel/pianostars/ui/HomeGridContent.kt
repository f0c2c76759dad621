/*
 * Builds the Home screen's lazy grid content. HomeGridContent is a function object that a lazy
 * grid can take as its content block. Each call to invoke adds items in a fixed order: the header,
 * the four tiles, then a footer row. Every count on screen is read from the shared Progress p at
 * composition time. Each tile's tap first passes a phrase to app.say and then calls nav.go with
 * its Screen.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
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
internal class HomeGridContent(
    private val p: Progress,
    private val tileH: Dp,
    private val app: AppServices,
    private val nav: Nav,
) : (LazyGridScope) -> Unit {
    /**
     * The order of the item calls is the on-screen order: tiles fill cells left to right in the
     * order added, and the footer comes last across the full line.
     */
    override fun invoke(scope: LazyGridScope) {
        with(scope) {
            // The header uses its own span; the tiles take one cell each.
            item(span = HomeGridHeaderSpan) { HomeGridHeader(p) }
            item { LessonMapTile(tileH, p, app, nav) }
            item { PickSongTile(tileH, app, nav) }
            item { GamesTile(tileH, app, nav) }

            item {
                // The subtitle is earned badges over all badges, so 3 earned of 12 shows "3/12".
                Tile("Stickers", "🏅", PS.orange, Modifier.height(tileH),
                    "${p.badges.size}/${Badges.all.size}") { app.say("Your stickers!"); nav.go(Screen.Stickers) }
            }

            // Footer row: first unlocked lesson without stars (if any) next to the Grown-ups button.
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Finds the lowest lesson index that is unlocked and has no stars; a lesson with
                // no stars entry counts as 0. Example: lessons 0 and 1 have stars and 2 is
                // unlocked with none, so next is 2. It is null when every unlocked lesson has
                // stars.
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
                        // The weighted Spacer fills the space the Next button would take, so the
                        // Grown-ups button stays on the right.
                        Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.width(12.dp))
                    // Shown whether or not a next lesson exists, and opens Screen.ParentGate.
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

/** Header row: greeting and the total stars. */
@Composable
private fun HomeGridHeader(p: Progress) {
    // The Column's weight of 1f takes the leftover width, which pushes the star Pill to the right
    // end of the fixed 100dp row.
    Row(Modifier.fillMaxWidth().height(100.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text("🎹", fontSize = 52.sp)
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text("Ready to play,", color = PS.soft, fontSize = 16.sp)
            // No name is stored, so the name line is always its fallback.
            Text("Pianist! 👋",
                color = Color(0xFFFFD447), fontSize = 26.sp, fontWeight = FontWeight.Black)
        }
        // Shows p.totalStars, read on each composition.
        Pill("⭐ ${p.totalStars}", Color(0xFFFFF1B8))
    }
}

/** Lesson Map tile; its subtitle counts the lessons done. */
@Composable
private fun LessonMapTile(tileH: Dp, p: Progress, app: AppServices, nav: Nav) {
    // The subtitle is lessons done over all lessons, so 4 of 10 shows "4/10 lessons".
    Tile("Lesson Map", "🗺️", PS.blue, Modifier.height(tileH),
        "${p.lessonsDone}/${Lessons.all.size} lessons") { app.say("Your lesson map!"); nav.go(Screen.Map) }
}

@Composable
private fun PickSongTile(tileH: Dp, app: AppServices, nav: Nav) {
    Tile("Pick a Song", "🎵", PS.green, Modifier.height(tileH)) { app.say("Pick a song!"); nav.go(Screen.PickSong) }
}

@Composable
private fun GamesTile(tileH: Dp, app: AppServices, nav: Nav) {
    Tile("Games", "🎮", PS.purple, Modifier.height(tileH)) { app.say("Let's play a game!"); nav.go(Screen.Games) }
}
