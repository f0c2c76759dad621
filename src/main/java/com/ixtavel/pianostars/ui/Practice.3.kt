package com.ixtavel.pianostars.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtavel.pianostars.LocalApp

// Intro card of a practice screen: emoji, speech bubble, the notes used,
// subtitle, action buttons and a tip.
@Composable
private fun IntroCard(spec: PracticeSpec, wide: Boolean, onStart: () -> Unit) {
    // Read during composition, because the click lambda below cannot read a composition local
    // itself.
    val services = LocalApp.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Bouncy { Text(spec.emoji, fontSize = 80.sp) }
        SpeechBubble(spec.intro, Modifier.widthIn(max = 640.dp))
        Spacer(Modifier.height(10.dp))
        if (spec.showHand) HandDiagram()
        // Each pitch appears once, lowest first, across all phrases; phrases [60, 62] and [62, 64]
        // give 60, 62, 64.
        val allNotes = spec.phrases.flatten().map { it.midi }.distinct().sorted()
        Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // At most nine balls are shown, so the highest pitches are dropped when a piece uses
            // more.
            allNotes.take(9).forEach { midi -> NoteBall(midi, size = 46.dp) }
        }
        // An empty subtitle adds no blank text line.
        if (spec.subtitle.isNotEmpty())
            Text(
                spec.subtitle, color = PS.soft, fontSize = 14.sp,
            )
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BigButton("Hear it", "🔊", PS.blue) { services.say(spec.intro) }
            BigButton("Let's play!", "▶️", PS.green, fontSize = 22.sp, onClick = onStart)
        }
        Text(
            "👪 ${spec.tip}", modifier = Modifier.widthIn(max = 600.dp).padding(8.dp),
            color = PS.soft, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
    }
}
