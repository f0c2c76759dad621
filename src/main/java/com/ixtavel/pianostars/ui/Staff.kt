/*
 * Draws a song as a scrolling staff with note balls, finger numbers and lyrics, plus a playable
 * piano keyboard and a finger diagram, using Jetpack Compose. ScoreView places each note head on a
 * Canvas from Notes.staffStep and scrolls to keep the note at index current near the left third of
 * the view. Keyboard lays out white keys in a row and overlays black keys by offset, reporting
 * each touch-down through onKey. keyboardRange chooses the low and high bounds to pass to
 * Keyboard. ScoreView and Keyboard both colour notes with noteColor and pulse their highlights
 * with an infinite transition.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixtavel.pianostars.music.MusicNote
import com.ixtavel.pianostars.music.Notes

/**
 * Scrolling staff of [notes] that follows [current], with a row of note balls,
 * finger numbers and lyrics below it.
 */
@Composable
fun ScoreView(
    notes: List<MusicNote>,
    current: Int,
    showLetters: Boolean,
    modifier: Modifier = Modifier,
    noteWidth: Dp = 72.dp,
    staffHeight: Dp = 150.dp,
    showLyrics: Boolean = true,
    showBalls: Boolean = true,
    /** Called with the note index when its column is tapped; null disables tapping. */
    onTapNote: ((Int) -> Unit)? = null,
) {
    // The same scroll state drives horizontalScroll and the auto-scroll effect below.
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // Restarts whenever current changes; a negative current skips scrolling. With noteWidth 72dp
    // and current 5 the target is 360dp in pixels minus a third of the viewport, clamped to
    // 0..maxValue so early notes never ask for a negative offset.
    LaunchedEffect(current) {
        if (current >= 0) {
            val px = with(density) { (noteWidth * current).toPx() }
            scroll.animateScrollTo((px - scroll.viewportSize / 3f).toInt().coerceIn(0, scroll.maxValue))
        }
    }
    val infinite = rememberInfiniteTransition(label = "s")
    // Swings between 0.6 and 1 every 500 ms and back; it is read inside the Canvas, so the
    // current-note glow redraws on every frame.
    val pulse by infinite.animateFloat(
        0.6f, 1f, infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "a",
    )

    Column(modifier.horizontalScroll(scroll).padding(horizontal = 8.dp)) {
        // One noteWidth per note plus a 40dp lead; an empty list gives just the 40dp.
        val w = noteWidth * notes.size + 40.dp
        Canvas(Modifier.width(w).height(staffHeight)) {
            // g is the gap between staff lines: a 150dp staff gives about 18.3dp. topY leaves 1.3
            // gaps above the top line for high notes and their stems.
            val h = size.height; val g = h / 8.2f
            val topY = g * 1.3f
            // y of a staff step; step 38 sits on the top line, each step is half a line gap
            val sy = { step: Int -> topY + (38 - step) * g / 2f }

            val ink = Color(0xFF9C93C7)
            // Five lines one gap apart; in sy terms step 38 is the top line and step 30 the bottom
            // line, since 8 half gaps make 4 gaps.
            repeat(5) { i ->
                val y = topY + g * i
                drawLine(ink, Offset(0f, y), Offset(size.width, y), 3f)
            }
            // Vertical bar at the left edge joining the top and bottom lines.
            drawLine(ink, Offset(2f, topY), Offset(2f, topY + g * 4), 4f)

            val px = noteWidth.toPx()
            notes.forEachIndexed { i, n ->
                val x = 40.dp.toPx() + i * px + px / 2f - 20.dp.toPx()
                val s = Notes.staffStep(n.midi)
                val cy = sy(s)
                // With balls hidden, every head is drawn in PS.ink and not in its pitch colour.
                val col = if (showBalls) noteColor(n.midi) else PS.ink
                // Notes before current count as already sung and are drawn at alpha 0.45; a
                // negative current marks none.
                val sung = current >= 0 && i < current

                // current note glow
                if (i == current) drawCircle(col.copy(alpha = 0.25f * pulse), g * 1.6f, Offset(x, cy))

                // ledger lines
                var ls = 28
                // Ledger lines below the staff start at step 28, one gap under the bottom line,
                // and step down by 2 while still at or above the note. For s = 26 this draws lines
                // at 28 and 26; for s = 27 it draws only 28.
                while (ls >= s) { if (ls % 2 == 0) drawLine(ink, Offset(x - g * 1.1f, sy(ls)), Offset(x + g * 1.1f, sy(ls)), 3f); ls -= 2 }
                var la = 40
                // Ledger lines above the staff start at step 40, one gap over the top line, and
                // climb by 2 while at or below the note, so s = 40 or 41 draws one line.
                while (la <= s) { drawLine(ink, Offset(x - g * 1.1f, sy(la)), Offset(x + g * 1.1f, sy(la)), 3f); la += 2 }

                // note head
                val rx = g * 0.75f; val ry = g * 0.55f
                // Notes of two beats or more get an open head.
                val hollow = n.beats >= 2f
                // hollow oval: white inside with a bold coloured ring
                if (hollow) {
                    // The white fill must be drawn before the ring so the stroke stays visible on
                    // top of it.
                    drawOval(Color.White, Offset(x - rx, cy - ry), Size(rx * 2, ry * 2), alpha = if (sung) 0.45f else 1f)
                    drawOval(col, Offset(x - rx, cy - ry), Size(rx * 2, ry * 2), style = Stroke(g * 0.28f), alpha = if (sung) 0.45f else 1f)
                } else {
                    drawOval(col, Offset(x - rx, cy - ry), Size(rx * 2, ry * 2), alpha = if (sung) 0.45f else 1f)
                }
                // stem
                if (n.beats < 4f) {
                    // Step 34 is the middle line; notes below it take an up stem, and notes on it
                    // or higher take a down stem. A bottom-line note (s = 30) goes up.
                    val up = s < 34
                    // Up stems sit on the right edge of the head and down stems on the left,
                    // pulled in 1.5 px so they touch the oval.
                    val xs = if (up) x + rx - 1.5f else x - rx + 1.5f
                    // Stems are 3.2 gaps long; notes of four beats or more skip this block and get
                    // no stem.
                    val end = if (up) cy - g * 3.2f else cy + g * 3.2f
                    drawLine(col, Offset(xs, cy), Offset(xs, end), 4f, alpha = if (sung) 0.45f else 1f)
                    // simple single flag for 8th notes
                    if (n.beats < 1f) {
                        // The flag runs one gap back toward the head: downward from an up stem's
                        // top and upward from a down stem's bottom.
                        drawLine(col, Offset(xs, end), Offset(xs + g * 0.9f, end + (if (up) g else -g)), 5f, alpha = if (sung) 0.45f else 1f)
                    }
                }
                // A dot marks 1.5 and 3 beats; both values are exact in floating point, so the
                // equality tests match them.
                if (n.beats == 1.5f || n.beats == 3f) {
                    drawCircle(col, g * 0.18f, Offset(x + rx + g * 0.45f, cy - g * 0.2f), alpha = if (sung) 0.45f else 1f)
                }
            }
        }

        // ball, finger and lyric row under each note
        if (showBalls) Row(Modifier.padding(start = 20.dp)) {
            // Each column is exactly noteWidth wide so its ball stays under the matching head on
            // the Canvas; the tap handler is keyed on the index.
            notes.forEachIndexed { i, n ->
                Column(
                    Modifier
                        .width(noteWidth)
                        .then(
                            if (onTapNote != null)
                                Modifier.pointerInput(i) { detectTapGestures { onTapNote(i) } }
                            else Modifier
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Gets the same current and already-sung tests the Canvas uses for the glow
                    // and the faded heads.
                    NoteBall(n.midi, 40.dp, showLetters, i == current, current >= 0 && i < current)

                    // A finger of 0 or less shows no badge.
                    if (n.finger > 0) {
                        Box(
                            Modifier
                                .padding(top = 4.dp)
                                .size(26.dp)
                                .clip(CircleShape)
                                .background(PS.ink.copy(0.10f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "${n.finger}",
                                color = PS.ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Black,
                            )
                        }
                    }

                    if (showLyrics) {
                        // An empty lyric becomes a space so the Text still takes a line and the
                        // columns keep one height.
                        val text = n.lyric.ifEmpty { " " }
                        Text(
                            text,
                            color = if (i == current) PS.purple else PS.ink,
                            fontSize = 17.sp,
                            fontWeight = if (i == current) FontWeight.Black else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Piano keyboard from [low] to [high]; [showLetters] adds coloured note-name coins on the white keys. */
@Composable
fun Keyboard(
    low: Int,
    high: Int,
    target: Int?,
    modifier: Modifier = Modifier,
    showLetters: Boolean = true,
    heard: Int? = null,
    playing: Int? = null,
    onKey: (Int) -> Unit,
) {
    // Only white keys get a column; black keys are placed over them later, so the white-key count
    // sets every width.
    val whites = (low..high).filter { Notes.isWhite(it) }
    // The keys' gestures outlive recompositions, so they call the latest onKey.
    val key by rememberUpdatedState(onKey)
    // Kept as a State and read through value; it tints the target key between white and its
    // colour.
    val pulse = rememberInfiniteTransition(label = "k").animateFloat(
        0.35f, 0.9f, infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "g",
    )

    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(PS.ink)
            .padding(4.dp),
    ) {
        // maxWidth already excludes the 4dp padding; the default range 60..72 holds 8 white keys,
        // so each takes an eighth.
        val cw = maxWidth / whites.size
        val totalH = maxHeight
        Row(Modifier.fillMaxSize()) {
            whites.forEach { m ->
                val pressed = remember { mutableStateOf(false) }
                val isSung = playing == m
                val baseCorner = RoundedCornerShape(0.dp, 0.dp, 10.dp, 10.dp)
                // Precedence runs pressed or playing, then the pulsing target, then the heard
                // tint, then plain white.
                val bg = when {
                    pressed.value || isSung -> noteColor(m)            // LIVE pressed highlight (colour fills)
                    target == m -> lerp(Color.White, noteColor(m), pulse.value)
                    heard == m -> Color(0xFFE6E0FF)
                    else -> Color.White
                }
                Box(
                    Modifier
                        .width(cw)
                        .fillMaxHeight()
                        .padding(horizontal = 1.5.dp)
                        .clip(baseCorner)
                        .background(bg)
                        .pointerInput(m) {
                            // onKey fires on touch-down, not on release; the key stays lit until
                            // tryAwaitRelease returns on release or cancel.
                            detectTapGestures(onPress = {
                                pressed.value = true
                                key(m)
                                tryAwaitRelease()
                                pressed.value = false
                            })
                        },
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.padding(bottom = 6.dp),
                    ) {
                        // Marks MIDI 60 with a small symbol above its coin.
                        if (m == 60) Text("⌂", color = PS.soft, fontSize = 14.sp)
                        if (showLetters) {
                            // The coin is 70% of the key width but never more than 34dp.
                            Box(
                                Modifier
                                    .size(minOf(cw * 0.7f, 34.dp))
                                    .clip(CircleShape)
                                    .background(noteColor(m)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    Notes.name(m),
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Black,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Drawn after the Row, so these boxes sit on top of the white keys. A black key exists
        // only where the next semitone after a white key is black and within high. For C at index
        // 0, C# is centred on the seam at cw; E at index 2 is followed by white F, so none appears
        // there.
        whites.forEachIndexed { idx, w ->
            val b = w + 1
            if (b <= high && !Notes.isWhite(b)) {
                val pressed = remember { mutableStateOf(false) }
                val isSung = playing == b
                // Black keys have no heard tint; they fall back to the dark base colour.
                val bk = when {
                    pressed.value || isSung -> noteColor(b)            // LIVE pressed highlight
                    target == b               -> lerp(Color(0xFF1B1238), noteColor(b), pulse.value)
                    else                      -> Color(0xFF1B1238)
                }
                // Offset cw*(idx+1) - 0.3cw centres a 0.6cw-wide key on the seam after white key
                // idx; it is 58% of the keyboard's height.
                Box(
                    Modifier
                        .offset(x = cw * (idx+1) - cw*0.3f)
                        .width(cw*0.6f)
                        .height(totalH*0.58f)
                        .clip(RoundedCornerShape(0.dp,0.dp,6.dp,6.dp))
                        .background(bk)
                        .pointerInput(b) {
                            detectTapGestures(onPress = {
                                pressed.value = true
                                key(b)
                                tryAwaitRelease()
                                pressed.value = false
                            })
                        },
                )
            }
        }
    }
}

/** Keyboard range: 60..72 by default, widened in steps to fit the song's lowest and highest notes. */
fun keyboardRange(notes: List<MusicNote>): Pair<Int, Int> {
    // An empty song falls back to 60..72.
    val lo = notes.minOfOrNull { it.midi } ?: 60
    val hi = notes.maxOfOrNull { it.midi } ?: 72
    // Low snaps to 60, 55 or 53 and high to 72, 74 or 77. For lo 57 and hi 76 the range is 55 to
    // 77; the bounds never go past 53..77 whatever the notes are.
    return (if (lo < 55) 53 else if (lo < 60) 55 else 60) to (if (hi > 74) 77 else if (hi > 72) 74 else 72)
}

/** Five fingers; the [active] one gets an outline and the others fade. 0 shows all fingers fully. */
@Composable
fun HandDiagram(active: Int = 0, modifier: Modifier = Modifier) {
    // Heights from thumb to little finger, as fractions of the 110dp row.
    val tall = listOf(0.45f, 0.80f, 0.95f, 0.85f, 0.60f)
    val col = listOf(PS.red, PS.orange, PS.yellow, PS.green, PS.blue)
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.height(110.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
            repeat(5) { i ->
                val f = i+1; val on = active == f
                // The border is 0dp except on the active finger.
                Box(
                    Modifier.width(34.dp).fillMaxHeight(tall[i]).clip(RoundedCornerShape(50))
                        .background(col[i].copy(if (active==0||on) 1f else 0.3f))
                        .border(if (on) 3.dp else 0.dp, PS.ink, RoundedCornerShape(50)),
                    contentAlignment = Alignment.TopCenter,
                ) { Text("$f", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 6.dp)) }
            }
        }
        // Palm block under the fingers, rounded more at the bottom.
        Box(Modifier.width(200.dp).height(44.dp).clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomStart = 40.dp, bottomEnd = 40.dp)).background(Color(0xFFFFD6B8)))
        Text("Right hand ✋", color = PS.soft, fontSize = 14.sp)
    }
}
