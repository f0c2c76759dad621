package com.ixtavel.pianostars.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtavel.pianostars.LocalApp
import com.ixtavel.pianostars.Nav
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// ── Metronome ─────────────────────────────────────────────────

@Composable
fun MetronomeScreen(nav: Nav) {
    val app = LocalApp.current
    var bpm by remember { mutableStateOf(80f) }
    var beatsPerBar by remember { mutableStateOf(4) }
    var running by remember { mutableStateOf(false) }
    // -1 means stopped. While running it holds 0 until beatsPerBar - 1, and 0 is the accented
    // beat.
    var tick by remember { mutableStateOf(-1) }

    // Keyed on running and beatsPerBar, so changing the bar length restarts the loop at t = 0 and
    // the next click is an accented downbeat. bpm is not a key: a new tempo takes effect from the
    // next delay without restarting.
    LaunchedEffect(running, beatsPerBar) {
        var t = 0
        while (running && isActive) {
            tick = t % beatsPerBar
            app.synth.click(accent = tick == 0)
            t++
            delay((60000 / bpm).toLong())
        }
        // Reached when the effect relaunches with running false, so the display drops back to
        // showing the tempo.
        tick = -1
    }
    // Beats with an even index swell. In a 3-beat bar, beats 3 and 1 swell back to back.
    val pulse by animateFloatAsState(
        if (tick >= 0 && tick % 2 == 0) 1.08f else 1f,
        animationSpec = tween(80), label = "m")

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
           horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar("⏱️ Metronome") { nav.back() }
        Box(Modifier.padding(16.dp).size(200.dp).scale(pulse).clip(CircleShape)
            .background(if (tick == 0) PS.pink else PS.purple),
            contentAlignment = Alignment.Center) {
            // Shows the 1-based beat while running and the tempo when stopped.
            Text(text = (if (tick >= 0) tick + 1 else bpm.toInt()).toString(),
                fontSize = 80.sp, fontWeight = FontWeight.Black, color = Color.White)
        }
        Text("${bpm.toInt()} beats per minute", fontSize = 20.sp, fontWeight = FontWeight.Bold,
            color = PS.ink)
        // The preset buttons below (60, 90 and 120) all fall inside this range.
        Slider(bpm, { bpm = it }, valueRange = 40f..160f,
            modifier = Modifier.padding(horizontal = 32.dp).widthIn(max = 560.dp),
            colors = SliderDefaults.colors(thumbColor = PS.purple, activeTrackColor = PS.purple))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BigButton(title = "", emoji = "🐢", color = PS.green, onClick = { bpm = 60f })
            BigButton(title = "", emoji = "🚶", color = PS.blue, onClick = { bpm = 90f })
            BigButton(title = "", emoji = "🐇", color = PS.orange, onClick = { bpm = 120f })
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (b in listOf(2, 3, 4)) {
                BigButton("$b beats",
                    color = if (beatsPerBar == b) PS.purple else Color(0xFFB9AEE0),
                    fontSize = 16.sp, onClick = { beatsPerBar = b })
            }
        }
        Spacer(Modifier.height(14.dp))
        BigButton(if (running) "Stop" else "Start",
            if (running) "⏹️" else "▶️",
            if (running) PS.red else PS.green,
            fontSize = 24.sp, onClick = { running = !running })
    }
}
