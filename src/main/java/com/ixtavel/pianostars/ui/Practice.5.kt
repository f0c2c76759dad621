package com.ixtavel.pianostars.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Overlay shown when a practice part is finished. It draws the stars earned and the
// buttons to repeat, go on to the next part, or play the whole song.
@Composable
private fun PartDoneOverlay(stars: Int, isLast: Boolean, onAgain: () -> Unit, onNextPart: () -> Unit, onAll: () -> Unit) {
    // The alpha byte 0x99 (153/255, about 60%) dims the screen behind the card without hiding it.
    Box(Modifier.fillMaxSize().background(Color(0x99231A47)), contentAlignment = Alignment.Center) {
        // The first padding leaves a 24.dp margin outside the white card. The padding after
        // background insets the content 24.dp inside it.
        Column(
            Modifier.padding(24.dp).clip(RoundedCornerShape(32.dp)).background(Color.White).padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Part done! 🎈", color = PS.ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
            StarRow(stars, size = 44.sp, animated = true)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The label is empty, so this button shows only its emoji.
                BigButton("", "🔁", PS.orange, onClick = onAgain)
                // On the last part the same slot switches to playing the whole song, so onNextPart
                // is never called when isLast is true.
                BigButton(
                    if (isLast) "Whole song" else "Next part",
                    "➡️",
                    PS.green,
                    onClick = if (isLast) onAll else onNextPart,
                )
            }
        }
    }
}
