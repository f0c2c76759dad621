package com.ixtavel.pianostars.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.gestures.detectTapGestures
import com.ixtavel.pianostars.LocalApp
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.data.Badge
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val PATTERNS = listOf(
    listOf(1f, 1f, 2f), listOf(2f, 1f, 1f), listOf(1f, 2f, 1f),
    listOf(2f, 2f), listOf(1f, 1f, 1f, 1f),
)

// ── Rhythm drum ───────────────────────────────────────────────────────────────

@Composable
private fun RhythmContent(nav: Nav, restart: () -> Unit) {
    val app = LocalApp.current
    // With five patterns, taking five gives each round a different pattern in shuffled order.
    val picked = remember { PATTERNS.shuffled().take(5) }
    var round by remember { mutableStateOf(0) }
    var phase by remember { mutableStateOf("ready") }   // ready, demo, count, tap, judged
    var beatLit by remember { mutableStateOf(-1) }
    val taps = remember { mutableStateListOf<Long>() }
    var roundStars by remember { mutableStateOf(0) }
    var total by remember { mutableStateOf(0) }
    var finished by remember { mutableStateOf<Pair<Int, List<Badge>>?>(null) }
    var drumHit by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keeps the index within the five picked patterns.
    val pattern = picked[round.coerceAtMost(4)]
    val rounds = 5
    val beatMs = 600L

    LaunchedEffect(Unit) { app.say("Listen to the drum, then tap it back!") }

    // Plays the pattern, counts in four beats, then hands over to the player.
    fun demo() = scope.launch {
        phase = "demo"
        for ((i, len) in pattern.withIndex()) {
            beatLit = i
            app.drum.tap()
            // A length of 2 holds the beat twice as long: 1200 ms.
            delay((beatMs * len).toLong())
        }
        beatLit = -1
        phase = "count"
        for (c in 0..3) {
            app.click(); delay(beatMs)
        }
        // Old taps are cleared before the phase opens, so the first counted tap is always the
        // player's first.
        taps.clear(); phase = "tap"
    }

    fun drumTap() {
        if (phase != "tap") return
        drumHit++
        app.drum.tap(); taps += System.currentTimeMillis()
        // Judging runs once, when the tap count reaches the note count. The phase then leaves
        // "tap", so later taps are ignored.
        if (taps.size == pattern.size) {
            // Same beat length as beatMs, so expected offsets line up with the demo playback.
            val unit = 600f
            val t0 = taps[0]
            val expected = mutableListOf(0L)
            var acc = 0L
            // Expected onset offsets from the first tap: pattern [1, 1, 2] gives [0, 600, 1200].
            // The last note's length is never added because only onsets are compared.
            for (i in 0 until pattern.size - 1) { acc += (unit * pattern[i]).toLong(); expected += acc }
            val ratios = taps.mapIndexed { i, t -> (t - t0).toFloat() / expected[i] }
            val mean = ratios.average().toFloat()
            val spread = ratios.map { (it - mean) * (it - mean) }.average().toFloat().let { kotlin.math.sqrt(it) } / (mean + 0.001f)
            // Maps spread to stars: below about 0.286 gives 3, below about 0.571 gives 2, and
            // anything larger is clamped to 1.
            val stars = (3 - (spread * 3.5f).toInt()).coerceIn(1, 3)
            roundStars = stars; total += stars
            phase = "judged"
            app.say(when (stars) { 3 -> "Perfect rhythm!"; 2 -> "Great!"; else -> "So close!" })
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar("🥁 Rhythm Drums", { nav.back() }) { Pill("⭐ $total", Color(0xFFFFF1B8)) }
        LinearDots(round, 5)

        Row(
            Modifier.padding(16.dp).fillMaxWidth()
                .clip(RoundedCornerShape(24.dp)).background(Color.White).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            pattern.forEachIndexed { i, d ->
                val lit = beatLit == i || (phase == "tap" && i < taps.size)
                Column(
                    Modifier.weight(d).clip(RoundedCornerShape(18.dp))
                        .background(if (lit) PS.orange else Color(0xFFFFE9CC)).padding(vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Exact float matching; the patterns only use 1f and 2f.
                    Text(when (d) { 1f -> "👏"; 2f -> "👏〰"; else -> "👏〰〰" }, color = PS.ink, fontSize = 28.sp)
                    Text(when (d) { 1f -> "ta"; 2f -> "ta-a"; else -> "ta-a-a-a" }, color = PS.ink, fontWeight = FontWeight.Bold)
                }
            }
        }
        Text(
            when (phase) {
                "ready" -> "Tap 👂 to hear the rhythm"
                "demo" -> "Listen… 👂"
                "count" -> "Get ready… 1, 2, 3, 4"
                "tap" -> "Your turn! Tap the drum 🥁"
                else -> when (roundStars) { 3 -> "Perfect! 🌟"; 2 -> "Great! 👏"; 1 -> "Good try! 🙂"; else -> "Oops, try the next one 💪" }
            },
            color = PS.ink, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
        )
        if (phase == "judged") StarRow(roundStars, size = 36.sp, animate = true)
        Spacer(Modifier.height(16.dp))

        // Each hit flips the parity and so the target scale, so every tap sets off the spring
        // bounce again.
        val s by animateFloatAsState(if (drumHit % 2 == 1) 0.9f else 1f, spring(dampingRatio = 0.3f), label = "d")
        Box(
            Modifier.size(200.dp).scale(s).clip(CircleShape)
                .background(if (phase == "tap") PS.red else Color(0xFFF2B8C0))
                .pointerInput(phase) { detectTapGestures(onPress = { drumTap() }) },
            contentAlignment = Alignment.Center,
        ) { Text("🥁", fontSize = 90.sp) }
        Spacer(Modifier.height(16.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            if (phase == "ready" || phase == "judged") {
                BigButton("", "👂", PS.blue, onClick = {
                    if (phase == "judged") {
                        if (round + 1 >= rounds) {
                            // Rounded integer average over the rounds: total 11 gives (11 + 2) / 5
                            // = 2. Each round scores 1 to 3, so the result also stays within 1 to
                            // 3.
                            val avg5 = ((total + rounds / 2) / rounds)
                            finished = avg5 to app.store.record("rhythm", "rhythm", "Rhythm Drums", avg5, 60)
                            return@BigButton
                        }
                        round++; roundStars = 0
                    }
                    demo()
                })
            }
            if (phase == "judged") {
                Text(
                    if (round + 1 >= 5) "Tap 👂 to finish" else "Tap 👂 for the next rhythm",
                    color = PS.soft, modifier = Modifier.align(Alignment.CenterVertically),
                )
            }
        }
        }
        finished?.let { (st, nb) -> ResultOverlay(st, nb, onAgain = restart, onDone = { nav.back() }, null) }
    }
}
