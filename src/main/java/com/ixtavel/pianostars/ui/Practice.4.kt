package com.ixtavel.pianostars.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn

@Composable
private fun MicMeter(level: Float, heard: Int?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("👂", fontSize = 22.sp)
        Box(
            Modifier.padding(horizontal = 6.dp).width(60.dp).height(12.dp)
                .clip(RoundedCornerShape(6.dp)).background(Color(0xFFE5E0F5))
        ) {
            // The level is scaled twelvefold and clamped to 0..1, so 0.05 fills 60% of the bar,
            // anything from about 0.083 up fills it completely, and negative values leave it
            // empty.
            Box(Modifier.fillMaxHeight().fillMaxWidth((level * 12f).coerceIn(0f, 1f)).background(PS.green))
        }
        // An empty 34dp box stands in when nothing is heard, so the row keeps the same width
        // either way.
        if (heard != null) NoteBall(midi = heard, size = 34.dp) else Box(Modifier.size(34.dp))
    }
}

@Composable
private fun MicHint(asked: Boolean, onAsk: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(20.dp))
        .background(Color(0xFFFFF0D6)).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            if (asked) "🎤 The mic is off, so tap the colourful keys below. " +
                "A grown-up can turn the mic on in Settings."
            else "🎤 I can listen to your real piano! Ask a grown-up to tap Allow.",
            color = PS.ink, fontSize = 16.sp, textAlign = TextAlign.Center
        )
        // Once asking has happened, only the tap-the-keys message shows and no button is offered.
        if (!asked) {
            BigButton(
                "Turn on listening", "🎤", PS.pink, Modifier.padding(top = 8.dp), fontSize = 16.sp,
                height = 52.dp, onClick = onAsk
            )
        }
    }
}
