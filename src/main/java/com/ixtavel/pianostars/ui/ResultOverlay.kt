/*
 * Shows the end-of-round result as a centred white card over a tinted full-screen backdrop. The
 * star count picks the emoji, the headline, the hint line and whether confetti and the Next button
 * appear. Each earned badge adds a sticker row, and the three buttons hand control back through
 * the caller's callbacks.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import com.ixtavel.pianostars.data.Badge

/**
 * The caller decides every action; passing null for onNext removes the forward path entirely.
 */
@Composable
fun ResultOverlay(stars: Int, badges: List<Badge>, onAgain: () -> Unit, onBack: () -> Unit, onNext: (() -> Unit)?) {
    Box(Modifier.fillMaxSize().background(Color(0xAA231A47)), contentAlignment = Alignment.Center) {
        // Confetti plays only for a passing result, so a zero-star round gets no celebration.
        if (stars > 0) Confetti()
        Column(Modifier.padding(20.dp).widthIn(max = 520.dp)
            .clip(RoundedCornerShape(36.dp)).background(Color.White).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Only 1, 2 and 3 have their own emoji; 0, negative or larger counts all fall to the
            // else branch.
            Bouncy { Text(when (stars) { 3 -> "🏆"; 2 -> "🥳"; 1 -> "😊"; else -> "💪" }, fontSize = 72.sp) }
            Text(when (stars) { 3 -> "Amazing!"; 2 -> "Great job!"; 1 -> "You did it!"; else -> "Let's try again!" },
                color = PS.ink, fontSize = 32.sp, fontWeight = FontWeight.Black)
            StarRow(stars, 54.sp, animate = true)
            // The hint appears only for 1 or 2 stars, because 3 is already the top and 0 already
            // says to try again.
            if (stars in 1..2) Text("Try again for more stars ⭐", color = PS.soft, fontSize = 16.sp)
            // Rows follow the list order, and an empty list adds nothing.
            badges.forEach { b ->
                Row(Modifier.padding(top = 10.dp).clip(RoundedCornerShape(18.dp)).background(Color(0xFFFFF4CC)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(b.emoji, fontSize = 36.sp); Spacer(Modifier.width(8.dp))
                    Column { Text("New sticker!", color = PS.orange, fontWeight = FontWeight.Black); Text(b.title, color = PS.ink, fontWeight = FontWeight.Bold) }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BigButton("", "🏠", PS.soft, onClick = onBack)
                BigButton("", "🔁", PS.orange, onClick = onAgain)
                // Both conditions must hold, so with stars = 0 a non-null onNext still shows no
                // Next button.
                if (onNext != null && stars > 0) BigButton("Next", "➡️", PS.green, onClick = onNext)
            }
        }
    }
}
