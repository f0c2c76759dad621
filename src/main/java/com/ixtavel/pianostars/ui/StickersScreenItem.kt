/*
 * Draws one sticker card for a grid cell. It takes the badge at the given index and checks whether
 * that badge's id is in the progress's earned badges. The card's background, icon and title colour
 * all depend on that check. An earned badge shows its emoji inside Bouncy, and a missing one shows
 * a gray question mark.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtavel.pianostars.data.Badge
import com.ixtavel.pianostars.data.Progress

class StickersScreenItem(
    private val items: List<Badge>,
    private val progress: Progress,
) {
    /**
     * The index i must lie within items, or items[i] throws. The got flag is computed once per
     * call and reused for every branch below.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) { val b = items[i]; val got = b.id in progress.badges
        // The fixed 170dp height keeps every card the same size, whether it is earned or not.
        Column(
            Modifier
                .height(170.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(if (got) Color(0xFFFFF4CCL) else Color(0xFFEDEAF5L))
                .padding(10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { if (got) Bouncy { StickerEmojiText(b)() } else Text("\u2754", fontSize = 48.sp, color = Color.Gray)
            // Only the title switches colour with got, while the description below stays PS.soft
            // either way.
            Text(b.title, fontWeight = FontWeight.Black, color = if (got) PS.ink else PS.soft, textAlign = TextAlign.Center)
            Text(b.desc, color = PS.soft, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}
