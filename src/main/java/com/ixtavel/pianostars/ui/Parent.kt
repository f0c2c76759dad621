/*
 * Two screens for grown-ups. The gate screen requires a three-second press on a lock and then a
 * correct answer to a times-table question before it opens Screen.Parent. The dashboard reads one
 * snapshot of the progress state from app.store. From it, it builds stat cards, a 14-day practice
 * chart, lesson stars, recent history and settings. Setting changes go through callback objects
 * such as VoiceToggle and SetMicSensitivity. Resetting progress opens a confirmation dialog,
 * driven by the confirmReset flag.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtavel.pianostars.LocalApp
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen
import com.ixtavel.pianostars.data.Lessons
import com.ixtavel.pianostars.data.ProgressStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.launch

// Secret entrance for grown-ups: long-press the lock, then answer a little maths
// question. Then the dashboard.
@Composable
fun ParentGateScreen(nav: Nav) {
    val scope = rememberCoroutineScope()
    val holdProgress = remember { Animatable(0f) }
    val held = remember { mutableStateOf(false) }
    // nextInt's upper bound is exclusive, so a and b fall in 3..9 and the product in 9..81;
    // remember keeps the same question across recompositions.
    val a = remember { Random.nextInt(3, 10) }
    val b = remember { Random.nextInt(3, 10) }
    // Each of three distractors adds a nonzero offset to the product, so none can equal the
    // answer, and the smallest possible one is 9 - 7 = 2. distinct drops repeated distractors, so
    // between 2 and 4 buttons appear. For example, 4 × 6 = 24 with offsets -3, -3, 9 gives [24,
    // 21, 21, 33], which becomes [24, 21, 33] before shuffling.
    val options = remember {
        val correct = a * b
        (listOf(correct) + List(3) { correct + listOf(-7, -3, 2, 5, 9, 11).random() })
            .distinct().shuffled()
    }
    // This is set on any wrong pick and nothing here clears it, so the hint stays visible after
    // the first miss.
    val failed = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar("👪 Grown-ups only", onBack = { nav.back() })
        // held turns true only when the arc animation finishes; after that the lock is replaced by
        // the question for the rest of this screen's life.
        if (held.value) {
            Text("What is $a × $b ?", Modifier.padding(20.dp), PS.ink, 30.sp, fontWeight = FontWeight.Black)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                options.forEach { o ->
                    BigButton("$o", color = PS.blue) {
                        if (o == a * b) nav.replace(Screen.Parent) else failed.value = true
                    }
                }
            }
            if (failed.value) Text("Not quite — try again", Modifier.padding(10.dp), PS.red)
        } else {
            Text(
                "Press and hold the lock for 3 seconds", Modifier.padding(16.dp),
                PS.ink, 20.sp, textAlign = TextAlign.Center,
            )
            Box(
                Modifier.size(180.dp).pointerInput(Unit) {
                    // Each press starts the 3000 ms fill in the remembered scope, and
                    // tryAwaitRelease suspends until the finger lifts or the gesture is cancelled.
                    // Cancelling the job then stops the fill before held is set. If the press
                    // ended early, the arc rewinds to 0 over 200 ms.
                    detectTapGestures(onPress = {
                        val job = scope.launch {
                            // animateTo starts from the current value, so a new press during the
                            // rewind continues from there, but still over a full 3000 ms.
                            holdProgress.animateTo(1f, tween(3000))
                            held.value = true
                        }
                        tryAwaitRelease()
                        job.cancel()
                        if (!held.value) scope.launch { holdProgress.animateTo(0f, tween(200)) }
                    })
                },
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    drawCircle(Color(0xFFE5E0F5))
                    // The sweep starts at the top (-90°) and grows with progress. The 8 px inset
                    // equals half the 16 px stroke, so the ring stays inside the canvas.
                    drawArc(
                        PS.purple, -90f, 360f * holdProgress.value, useCenter = false,
                        topLeft = Offset(8f, 8f), size = Size(size.width - 16f, size.height - 16f),
                        style = Stroke(16f),
                    )
                }
                Text("🔒", fontSize = 64.sp)
            }
        }
    }
}

@Composable
fun ParentScreen(nav: Nav) {
    val app = LocalApp.current
    // Every figure below comes from this one snapshot of the store's state.
    val s = app.store.state.value
    val confirmReset = remember { mutableStateOf(false) }
    // Remembered so the formatter is built once; the pattern gives a short weekday, day, short
    // month and 12-hour time with AM/PM, in the device locale.
    val fmt = remember { SimpleDateFormat("EEE d MMM, h:mm a", Locale.getDefault()) }

    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        TopBar("👪 Parent Corner", onBack = { nav.back() })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Stat cards
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatCard("⭐", "${s.totalStars}", "stars", Modifier.weight(1f))
                StatCard("🎹", "${s.lessonsDone}/${Lessons.all.size}", "lessons", Modifier.weight(1f))
                StatCard("🔥", "${s.streak()}", "day streak", Modifier.weight(1f))
                // Integer division truncates, so 119 seconds shows as 1 minute.
                StatCard("⏱️", "${s.practiceSeconds / 60}", "minutes", Modifier.weight(1f))
            }

            Section("Practice minutes, last 14 days") {
                // Each history entry becomes a (timestamp, seconds) pair, and WeekChart buckets
                // them by day.
                WeekChart(s.history.map { it.time to it.seconds })
            }

            Section("Lessons") {
                Lessons.all.forEachIndexed { i, lesson ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        val unlocked = s.isUnlocked(i)
                        Text("${lesson.emoji} ${lesson.number}. ${lesson.title}", Modifier.weight(1f), color = if (unlocked) PS.ink else PS.soft)
                        // A lesson with no entry in lessonStars counts as 0 stars.
                        val st = s.lessonStars[lesson.id] ?: 0
                        if (unlocked) StarRow(st, 16.sp) else Text("🔒")
                    }
                }
            }

            Section("Recent activity") {
                if (s.history.isEmpty()) Text("Nothing yet — start with Lesson 1!", color = PS.soft)
                // asReversed lists history from its last stored entry backwards and keeps at most
                // 40 rows.
                s.history.asReversed().take(40).forEach { h ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                        Text(fmt.format(Date(h.time)), Modifier.width(150.dp), color = PS.soft, fontSize = 13.sp)
                        Text(h.title, Modifier.weight(1f), color = PS.ink, fontSize = 15.sp)
                        // Zero stars gives an empty string, so a dash is shown instead.
                        Text("⭐".repeat(h.stars).ifEmpty { "–" }, fontSize = 13.sp)
                    }
                }
            }

            Section("Settings") {
                SettingRow("🔊 Voice prompts (text-to-speech)", s.voiceOn, VoiceToggle(app))
                SettingRow("🔤 Show letter names on notes & keys", s.showLetters, ShowLettersToggle(app))
                Text("🎤 Microphone sensitivity", Modifier.padding(top = 8.dp), color = PS.ink)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Labels map to sensitivity values 2, 1 and 0. The button whose value equals
                    // s.micSensitivity is drawn in the strong purple.
                    listOf("Quiet room" to 2, "Normal" to 1, "Noisy room" to 0).forEach { (label, v) ->
                        BigButton(label, fontSize = 14.sp, color = if (s.micSensitivity == v) PS.purple else Color(0xFFB9AEE0), minHeight = 44.dp, onClick = SetMicSensitivity(app, v))
                    }
                }
                // The text, and the button below it, switch on app.micGranted, so granting the
                // permission hides the button.
                Text(
                    if (!app.micGranted.value)
                        "Microphone: not allowed — the on-screen keyboard still works. You can allow it in Android Settings → Apps → Piano Stars → Permissions."
                    else "Microphone: allowed ✅",
                    Modifier.padding(top = 6.dp), color = PS.soft, fontSize = 13.sp,
                )
                if (!app.micGranted.value) {
                    BigButton("Allow microphone", "🎤", PS.pink, fontSize = 15.sp, minHeight = 44.dp, onClick = RequestMic(app))
                }
                Spacer(Modifier.height(8.dp))
                // This only opens the dialog; the reset itself happens in ResetConfirmYes.
                BigButton("Reset all progress", "🗑️", PS.red, fontSize = 15.sp, minHeight = 44.dp, onClick = ResetConfirmOpen(confirmReset))
            }

            Section("App updates") {
                UpdatesPanel()
            }

            Section("Tips for grown-ups") {
                Text("• Sessions are short (up to 5 minutes) by design — little hands and ears get tired.\n" +
                        "• There are no accounts, no network, and no ads. Your child's progress never leaves this device.\n" +
                        "• Microphone audio is analysed on the device and is never recorded or sent anywhere.\n" +
                        "• Lessons unlock one at a time; replays of the piano animations are never required.", color = PS.ink)
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog is composed outside the scrolling column. Both dismissing it and Cancel go
    // through ResetConfirmNo.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = ResetConfirmNo(confirmReset),
            confirmButton = {
                TextButton(onClick = ResetConfirmYes(app, confirmReset)) { Text("Reset (stars & lessons)") }
            },
            dismissButton = { TextButton(onClick = ResetConfirmNo(confirmReset)) { Text("Cancel") } },
            title = { Text("Reset everything?") },
            text = { Text("This deletes all stars, stickers and lesson completions on this device.") },
        )
    }
}

@Composable
private fun StatCard(emoji: String, value: String, label: String, modifier: Modifier) {
    // Clipping comes before background, so the white fill takes the rounded 20 dp shape; the
    // caller's modifier carries the row weight.
    Column(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(emoji, fontSize = 26.sp)
        Text(value, color = PS.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Text(label, color = PS.soft, fontSize = 12.sp)
    }
}

@Composable
private fun Section(title: String, body: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color.White)
            .padding(14.dp),
    ) {
        // The title sits above body, which runs in this Column's scope and so stacks vertically.
        Text(title, Modifier.padding(bottom = 6.dp), color = PS.purple, fontSize = 18.sp, fontWeight = FontWeight.Black)
        body()
    }
}

@Composable
private fun SettingRow(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = PS.ink)
        // onChange gets the switch's new value; value is not changed here, so the switch moves
        // only after the store's state changes.
        Switch(checked = value, onCheckedChange = onChange)
    }
}

/** Tiny 14-day bar chart of practice minutes. */
@Composable
private fun WeekChart(entries: List<Pair<Long, Int>>) {
    // Keyed on entries, which is compared by list equality, so the days are rebuilt only when the
    // history contents change. Today's date is taken at that moment.
    val days = remember(entries) {
        val cal = java.util.Calendar.getInstance()
        // Timestamps are bucketed by ProgressStore.dayKey and the seconds in each bucket are
        // summed; the same key is used for the lookup below, so both sides must agree on what
        // counts as a day.
        val map = entries.groupBy { ProgressStore.dayKey(Date(it.first)) }.mapValues { it.value.sumOf { x -> x.second } }
        (13 downTo 0).map { back ->
            cal.time.let { java.util.Calendar.getInstance().apply { time = it; add(java.util.Calendar.DAY_OF_YEAR, -back) }.time }
        }.map { d ->
            val k = SimpleDateFormat("d", Locale.getDefault()).format(d)
            // Each of the 14 dates, from 13 days back to today, becomes (day-of-month label,
            // minutes). A day with no entries gives 0.
            k to (map[ProgressStore.dayKey(d)] ?: 0) / 60f
        }
    }
    // A floor of 5 minutes keeps short sessions from filling the chart. For example, a best day of
    // 2 minutes draws at 90 × 2/5 = 36 dp rather than 90 dp.
    val maxV = maxOf(5f, days.maxOf { it.second })
    Row(
        Modifier.fillMaxWidth().height(120.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        days.forEach { (label, v) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Height is clamped to at least 3 dp so empty days still show a sliver; the colour
                // tells practised days from empty ones.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height((90 * (v / maxV)).dp.coerceAtLeast(3.dp))
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (v > 0) PS.green else Color(0xFFE5E0F5)),
                )
                Text(label, color = PS.soft, fontSize = 11.sp)
            }
        }
    }
}
