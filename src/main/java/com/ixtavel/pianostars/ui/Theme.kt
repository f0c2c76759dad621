/*
 * Supplies the app's shared Compose look: a Material 3 light theme, a colour and an emoji for each
 * note letter, and reusable playful widgets such as buttons, bars, pills, stars, bubbles,
 * confetti, note balls and wiggle and bounce wrappers. Each widget keeps its own remembered
 * animation state, and nothing is shared between them except the palette values. The note helpers
 * map a MIDI number through Notes.letter, and NoteBall and any caller that colours or labels notes
 * use them, so the same letter always looks the same.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixtavel.pianostars.music.Notes

import kotlin.random.Random

import kotlinx.coroutines.delay

// ---------- Palette ----------
private val Typo = Typography()

/**
 * Maps a MIDI number to a colour by its note letter, so every octave of a letter gets the same
 * colour; the else branch catches 'B' and any other letter Notes.letter may return.
 */
fun noteColor(midi: Int): Color =
    when (Notes.letter(midi)) {
        'C' -> Color(0xFFFF4D4D)
        'D' -> Color(0xFFFF9F1C)
        'E' -> Color(0xFFFFC300)
        'F' -> Color(0xFF2EC45B)
        'G' -> Color(0xFF3A86FF)
        'A' -> Color(0xFF8E44EC)
        else -> Color(0xFFFF5CA8)
    }

/**
 * Uses the same letter mapping as noteColor, so a note's animal and colour always match; unmatched
 * letters fall to the bear.
 */
fun noteAnimal(midi: Int): String =
    when (Notes.letter(midi)) {
        'C' -> "🐱"; 'D' -> "🐶"; 'E' -> "🐘"; 'F' -> "🐸"
        'G' -> "🦒"; 'A' -> "🐜"; else -> "🐻"
    }

@Composable
fun PianoStarsTheme(content: @Composable () -> Unit) {
    // Only the listed roles are overridden; every other colour role keeps the Material 3 light
    // default.
    val scheme = lightColorScheme(
        primary = PS.purple,
        secondary = PS.pink,
        background = PS.bg,
        onBackground = PS.ink,
        surface = Color.White,
        onSurface = PS.ink
    )
    MaterialTheme(colorScheme = scheme, typography = Typo, content = content)
}

// ---------- Big chunky button ----------
@Composable
fun BigButton(
    text: String,
    emoji: String? = null,
    color: Color = PS.purple,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 20.sp,
    enabled: Boolean = true,
    minHeight: Dp = 64.dp,
    onClick: () -> Unit
) {
    // True while a finger is down; it drives both the shrink and the smaller shadow.
    var pressed by remember { mutableStateOf(false) }
    // The gesture below outlives recompositions, so it calls the latest onClick.
    val click by rememberUpdatedState(onClick)
    // A damping ratio under 1 makes the spring overshoot, so on release the button springs
    // slightly past full size and settles.
    val scale by animateFloatAsState(
        if (pressed) 0.92f else 1f,
        spring(dampingRatio = 0.45f), label = "press"
    )
    // When disabled, the caller's colour is replaced by a fixed greyish tint and taps are ignored.
    val fill = if (enabled) color else Color(0xFFCCC6DD)
    Box(
        modifier = modifier
            .scale(scale)
            .shadow(if (pressed) 2.dp else 6.dp, RoundedCornerShape(24.dp))
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.verticalGradient(
                    listOf(fill.copy(alpha = 0.85f), fill)
                )
            )
            .heightIn(min = minHeight)
            .pointerInput(enabled) {
                // Keying pointerInput on enabled restarts this block whenever enabled flips; when
                // disabled it ends at once, so no gesture is detected.
                if (enabled) detectTapGestures(
                    onPress = {
                        pressed = true
                        val released = tryAwaitRelease()
                        pressed = false
                        if (released) click()
                    }
                )
            }
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            // The emoji is drawn 1.3 times the text size, e.g. 26sp for the default 20sp.
            emoji?.let { Text(it, fontSize = fontSize * 1.3f) }
            // The gap appears only when both an emoji and text are shown, so an emoji-only button
            // such as the back button stays centred.
            if (emoji != null && text.isNotEmpty()) Spacer(Modifier.width(8.dp))
            if (text.isNotEmpty()) {
                Text(
                    text, color = Color.White, fontSize = fontSize,
                    fontWeight = FontWeight.Black, textAlign = TextAlign.Center
                )
            }
        }
    }
}

// ---------- Top bar ----------
@Composable
fun TopBar(title: String, onBack: (() -> Unit)? = null, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back button is shown only when a handler is given, so root screens can pass null and
        // hide it.
        if (onBack != null) {
            BigButton(
                text = "", emoji = "⬅️", color = PS.soft, fontSize = 18.sp,
                minHeight = 52.dp, onClick = onBack
            )
            Spacer(Modifier.width(12.dp))
        }
        // The weight lets the title take all the width left over, which pushes the trailing
        // content to the right edge.
        Text(title, fontSize = 24.sp, fontWeight = FontWeight.Black, color = PS.ink,
            maxLines = 2, modifier = Modifier.weight(1f))
        trailing()
    }
}

// ---------- Pill ----------
@Composable
fun Pill(text: String, color: Color = Color.White, textColor: Color = PS.ink) {
    // RoundedCornerShape(50) is 50 percent corners, giving a full capsule at any height.
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(color)
            .border(2.dp, PS.ink.copy(alpha = 0.08f), RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 6.dp)
    ) {
        Text(text, color = textColor, fontWeight = FontWeight.Bold, fontSize = 18.sp)
    }
}

// ---------- Stars ----------
@Composable
fun StarRow(stars: Int, size: TextUnit = 22.sp, max: Int = 3, animate: Boolean = false) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // Each star slot has its own appear flag and effect, so the stars pop in one after
        // another.
        repeat(max) { i ->
            val appear = remember { mutableStateOf(!animate) }
            // With a Unit key the effect runs once per slot; star 0 appears at 250 ms, star 1 at
            // 600 ms and star 2 at 950 ms.
            LaunchedEffect(Unit) {
                if (animate) {
                    delay(250L + i * 350L)
                    appear.value = true
                }
            }
            // When animate is false, appear starts true, so s is already 1 and no pop-in is shown.
            val s by animateFloatAsState(
                if (appear.value) 1f else 0f,
                spring(dampingRatio = 0.35f, stiffness = 300f), label = "star"
            )
            // Only filled stars use the pop-in scale; empty outlines stay at full size from the
            // start.
            Text(
                if (i < stars) "⭐" else "☆",
                fontSize = size,
                color = Color(0xFFCCC2E8),
                modifier = Modifier.scale(if (i < stars) s else 1f)
            )
        }
    }
}

// ---------- Bouncy loop ----------
@Composable
fun Bouncy(content: @Composable () -> Unit) {
    val tr = rememberInfiniteTransition(label = "b")
    // translationY is in pixels, so the content floats up to 10 px and back, taking 700 ms each
    // way.
    val y by tr.animateFloat(0f, -10f, infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "y")
    // Moving it in a graphics layer shifts only the drawing, so the surrounding layout does not
    // move.
    Box(Modifier.graphicsLayer { translationY = y }) { content() }
}

// ---------- Speech bubble ----------
@Composable
fun SpeechBubble(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(22.dp))
            .background(Color.White)
            .border(3.dp, PS.purple.copy(alpha = 0.25f), RoundedCornerShape(22.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) { Text(text, color = PS.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold) }
}

// ---------- Confetti ----------
@Composable
fun Confetti(modifier: Modifier = Modifier, count: Int = 120) {
    val colors = listOf(PS.pink, PS.yellow, PS.green, PS.blue, PS.orange, PS.purple, PS.red)
    // Random.nextFloat is in [0,1), so for example the second argument lands between -0.6 and 0,
    // which reads as a start above the canvas in the fractional coordinates used below.
    val parts = remember { List(count) { Particle(Random.nextFloat(), -Random.nextFloat() * 0.6f, (Random.nextFloat() - 0.5f) * 0.25f, 0.2f + Random.nextFloat() * 0.35f, colors.random(), 8f + Random.nextFloat() * 12f, 360f * Random.nextFloat(), (Random.nextFloat() - 0.5f) * 400f) } }
    val tick = remember { mutableStateOf(0L) }
    LaunchedEffect(Unit) {
        var last = 0L
        // The start time is taken from a frame before the loop, so the run length is measured from
        // when the effect began.
        val start = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            // The first frame gets dt 0, since there is no previous frame to measure against; at
            // 60 fps later frames give dt about 0.0167 s.
            val dt = if (last == 0L) 0f else (now - last) / 1e9f
            last = now
            // Positions are fractions of the canvas size, and vy grows by 0.15 per second each
            // second, a gentle downward pull.
            parts.forEach { p ->
                p.x += p.vx * dt; p.y += p.vy * dt; p.vy += 0.15f * dt; p.rot += p.vr * dt
            }
            tick.value = now
            // After about 5 seconds the loop stops and tick no longer changes, so the canvas stops
            // redrawing and the particles freeze where they are.
            if (now - start > 5_000_000_000L) break
        }
    }
    Canvas(modifier.fillMaxSize()) {
        // Reading the tick makes the canvas redraw on every frame
        @Suppress("UNUSED_VARIABLE") val t = tick.value
        parts.forEach { p ->
            if (p.y in -0.1f..1.1f) {
                val center = Offset(p.x * size.width, p.y * size.height)
                // The canvas is rotated about the piece's centre before drawing, then rotated back
                // by the same angle, so each piece keeps its own spin.
                drawContext.transform.rotate(p.rot, center)
                drawRect(
                    color = p.color,
                    topLeft = Offset(center.x - p.size / 2, center.y - p.size / 4),
                    size = Size(p.size, p.size / 2)
                )
                drawContext.transform.rotate(-p.rot, center)
            }
        }
    }
}

// ---------- Note ball ----------
@Composable
fun NoteBall(midi: Int, size: Dp = 44.dp, showLetter: Boolean = true, highlight: Boolean = false, dim: Boolean = false) {
    val col = noteColor(midi)
    val tr = rememberInfiniteTransition(label = "hl")
    // The transition runs even when highlight is false; the pulse is only applied while
    // highlighted, swinging the ball between 100 and 115 percent every 450 ms.
    val pulse by tr.animateFloat(1f, 1.15f, infiniteRepeatable(tween(450), RepeatMode.Reverse), label = "p")
    Box(
        Modifier
            .size(size)
            .scale(if (highlight) pulse else 1f)
            .clip(CircleShape)
            .background(if (dim) col.copy(alpha = .35f) else col)
            .border(if (highlight) 4.dp else 0.dp, if (highlight) PS.ink else Color.Transparent, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The letter is 42 percent of the diameter, e.g. about 18.5sp for the default 44dp ball.
        if (showLetter) Text(Notes.name(midi), color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Black)
    }
}

// ---------- Wiggle ----------
@Composable
fun Wiggle(trigger: Int, content: @Composable () -> Unit) {
    // The angle is kept across recompositions so that one shake can run to its end.
    val shake = remember { Animatable(0f) }
    // A new trigger value cancels any shake in progress and starts again; a value of 0 or below
    // starts no shake.
    LaunchedEffect(trigger) {
        if (trigger > 0) {
            // Six 50 ms steps that shrink and end at 0 give a 300 ms shake that leaves the content
            // straight.
            listOf(-8f, 8f, -6f, 6f, -3f, 0f).forEach { shake.animateTo(it, tween(50)) }
        }
    }
    Box(Modifier.rotate(shake.value)) { content() }
}
