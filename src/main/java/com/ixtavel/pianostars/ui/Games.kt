/*
 * Builds the games area: a lobby grid that routes to four games, a note-naming quiz, a rhythm echo
 * game, a warm-up list and player, and a metronome. Note Detective and Rhythm Drums each wrap
 * their content in key(counter), so a restart throws away all remembered state and composes a
 * fresh game. Note Detective keeps its game state in MutableState holders that each answer passes
 * to noteGameAnswer, which locks input, scores, then after a pause either draws the next note or
 * records the result. Rhythm Drums steps through the phase strings ready, demo, count, tap and
 * judged, and scores each round from tap timestamps. The metronome ticks from a coroutine loop
 * that restarts whenever it is started, stopped or given a new bar length.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.ixtavel.pianostars.LocalApp
import com.ixtavel.pianostars.data.Badge
import com.ixtavel.pianostars.music.MusicNote
import com.ixtavel.pianostars.music.Notes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import com.ixtavel.pianostars.AppServices
import kotlinx.coroutines.CoroutineScope
import kotlin.random.Random
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.draw.scale
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixtavel.pianostars.data.WarmUps
import com.ixtavel.pianostars.music.FollowScorer
import kotlinx.coroutines.Job
import androidx.compose.animation.core.tween
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import kotlinx.coroutines.isActive

@Composable
fun GamesScreen(nav: Nav) {
    Column(Modifier.fillMaxSize()) {
        TopBar("🎮 Games", { nav.back() })
        // Card order here is grid order; GamesGridTile hands each Triple to Tile positionally.
        val cards = listOf(
            Triple("Note Detective","\uD83D\uDC40",PS.blue) to Screen.NoteGame,
            Triple("Rhythm Drums","\uD83E\uDD41",PS.orange) to Screen.Rhythm,
            Triple("Finger Warm-ups","\uD83D\uDD90\uFE0F",PS.green) to Screen.WarmUps,
            Triple("Metronome","\u23F1\uFE0F",PS.purple) to Screen.Metronome,
        )
        // Adaptive(170.dp) fits as many columns as allow each to be at least 170dp wide. On a
        // 400dp-wide screen, 368dp remain after padding, and (368 + 14) / (170 + 14) rounds down
        // to 2 columns.
        LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize(), contentPadding=PaddingValues(16.dp),
            verticalArrangement=Arrangement.spacedBy(14.dp), horizontalArrangement=Arrangement.spacedBy(14.dp)) {
            // GamesGridTile is built from the whole card list, and its result is invoked with the
            // grid item scope and this item's index, so the tile looks up its own entry by
            // position.
            itemsIndexed(cards) { i, _ -> GamesGridTile(cards, nav)(this, i) }
        }
    }
}

@Composable
fun NoteGameScreen(nav: Nav) {
    // Remount on restart via key
    var run by remember { mutableStateOf(0) }
    // Each increment of run changes the key, so NoteGameContent leaves the composition and comes
    // back with new score, round and note state.
    key(run) { NoteGameContent(nav) { run++ } }
}

@Composable
private fun NoteGameContent(nav: Nav, restart: () -> Unit) {
    val app = LocalApp.current
    val st = app.store.state.value
    // The pool is picked once per game inside remember, so a best score set during this game
    // doesn't change the notes until the next restart.
    val range = remember {
        // These are MIDI-style note numbers, where n % 12 gives the pitch class. A best of 8 or
        // more widens the pool to eight notes; otherwise five notes are used.
        if (st.noteGameBest >= 8) listOf(60, 62, 64, 65, 67, 69, 71, 72) else listOf(60, 62, 64, 65, 67)
    }
    val round = remember { mutableStateOf(0) }
    val score = remember { mutableStateOf(0) }
    // The first note is drawn at random. Later notes come from noteGameAnswer, which never repeats
    // the exact previous number.
    val current = remember { mutableStateOf(range.random()) }
    val msgState = remember { mutableStateOf("Which note is this? 🤔") }
    val locked = remember { mutableStateOf(false) }
    val finished = remember { mutableStateOf<Pair<Int, List<Badge>>?>(null) }
    val micOn = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The number of rounds is fixed at 10. It drives the dots, the score pill and the end of the
    // game in noteGameAnswer.
    val total = 10

    // The lock set by noteGameAnswer drops extra taps or repeated mic detections during the pause,
    // so one note can't be scored twice.
    fun answer(pitchClass: Int) =
        noteGameAnswer(app, scope, locked, finished, current, score, msgState, total, range, round, pitchClass)

    // Keyed on Unit, so the spoken prompt plays once per mount, including again after a restart.
    LaunchedEffect(Unit) { app.say("Which note is this? Tap the letter, or play it on your piano!") }

    // The mic callback outlives recompositions, so it calls the latest answer handler through this holder.
    val handlerRef = remember { arrayOf<(Int) -> Unit>({}) }
    // Reassigned on every recomposition, so the mic callback always reaches the answer lambda of
    // the latest composition.
    handlerRef[0] = { answer(it) }

    // Keyed on micOn, so each toggle first runs onDispose, which stops the mic, and then starts
    // listening again only if the toggle is now on and permission is granted. Leaving the screen
    // also stops the mic.
    DisposableEffect(micOn.value) {
        // The second mic callback is given an empty body, so only the detected-note callback
        // drives answers.
        if (micOn.value && app.micGranted.value) app.mic.start({ handlerRef[0](it) }, { _, _ -> })
        onDispose { app.mic.stop() }
    }

    // Remembered per nav so TopBar gets the same lambda instance across recompositions.
    val onBack = remember(nav) { { nav.back() } }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            TopBar(title = "👀 Note Detective", onBack = onBack) {
                Pill("${score.value} / $total", Color(0xFFE3F2FF))
            }
            // The first round.value dots are filled, so the row shows how many rounds are done.
            LinearDots(round.value, total)
            Box(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color.White)
                    .padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                ScoreView(
                    listOf(MusicNote(current.value, 1f)),
                    0,
                    false,
                    staffHeight = 110.dp,
                    noteWidth = 170.dp,
                    showBalls = false,
                )
            }
            Text(msgState.value, color = PS.ink, fontSize = 24.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            // Keeps one button per pitch class, using the first note in the pool with that class.
            // In the eight-note pool, 72 shares class 0 with 60, so 60 stands for both and seven
            // buttons appear. Tapping it still counts for 72, because answers are compared by
            // pitch class.
            val pitchClasses = range.map { it % 12 }.distinct().map { range.first { n -> n % 12 == it } }
            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (pc in pitchClasses) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(CircleShape)
                            .background(noteColor(pc))
                            .pointerInput(pc) { detectTapGestures { answer(pc) } },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(Notes.name(pc), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Without mic permission the button asks for it; once granted, the same spot becomes
            // the listening toggle.
            if (app.micGranted.value) {
                BigButton(
                    text = if (micOn.value) "Listening to piano…" else "Answer on my piano",
                    emoji = "🎤",
                    color = if (micOn.value) PS.pink else PS.soft,
                ) { micOn.value = !micOn.value }
            } else {
                BigButton(text = "Use my piano (mic)", emoji = "🎤", color = PS.soft) { app.requestMic() }
            }
        }
        // Drawn last inside the Box, so once a result exists the overlay sits on top of the game
        // column.
        finished.value?.let { (score, gained) ->
            ResultOverlay(score, gained, restart, { nav.back() }, null)
        }
    }
}

// Checks a guess by pitch class, then moves on to the next round (or finishes the game) after a pause.
internal fun noteGameAnswer(
    services: AppServices, scope: CoroutineScope,
    locked: MutableState<Boolean>, finished: MutableState<Pair<Int, List<Badge>>?>,
    note: MutableState<Int>, score: MutableState<Int>, msg: MutableState<String>,
    rounds: Int, pool: List<Int>, round: MutableState<Int>, guess: Int
) {
    // Returns early while a pause is running or once the game has ended, so extra taps and
    // repeated mic detections score nothing.
    if (locked.value || finished.value != null) return
    locked.value = true
    // Only pitch class matters, so a guess in any octave matches. For example, a guess of 72
    // against a note of 60 is correct.
    val correct = (guess % 12) == (note.value % 12)
    // The target note sounds whether the guess is right or wrong, so the child hears the answer.
    services.synth.noteOn(note.value, 0.6)
    if (correct) {
        score.value++; msg.value = "Yes! It's ${Notes.name(note.value)} ${noteAnimal(note.value)}"
        services.say("Yes! ${Notes.name(note.value)}")
    } else { msg.value = "Oops! That was ${Notes.name(note.value)} ${noteAnimal(note.value)}"; services.say("That was ${Notes.name(note.value)}") }
    // Runs in the composable's coroutine scope, so the pause and the next step are cancelled if
    // the screen leaves the composition.
    scope.launch {
        // Gives 1.3 s for the feedback message and the sound before the round moves on.
        delay(1300)
        round.value++
        if (round.value < rounds) {
            // Re-draws until the number differs from the current note, so the pool needs at least
            // two distinct values or this loop never ends. Since 60 and 72 are distinct, the same
            // letter can still come back in the other octave.
            var nn: Int; do { nn = pool.random(Random) } while (nn == note.value); note.value = nn
            msg.value = "Which note is this? 🤔"
        } else {
            // Maps a score out of 10 to stars: 9 or 10 gives 3, 7 or 8 gives 2, 4 to 6 gives 1,
            // and 0 to 3 gives 0.
            val stars = when { score.value >= 9 -> 3; score.value >= 7 -> 2; score.value >= 4 -> 1; else -> 0 }
            // record returns the list of badges earned, which is paired with the stars for the
            // result overlay.
            val rec = services.store.record("notegame", "${score.value}", "Note Detective ${score.value}/$rounds", stars, 60)
            finished.value = stars to rec
        }
        // Unlocks even after the last round, but finished is now non-null, so the early return in
        // this function still blocks further answers.
        locked.value = false
    }
}

// ============================================================================================
// RHYTHM
// ============================================================================================
@Composable
private fun LinearDots(done: Int, total: Int) {
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        // Dots with an index below done are green and the rest are pale. For example, done = 3 and
        // total = 10 gives three green dots followed by seven pale ones.
        repeat(total) { i ->
            Box(Modifier.padding(3.dp).size(12.dp).clip(CircleShape).background(if (i < done) PS.green else Color(0xFFDDD6F3)))
        }
    }
}

@Composable
fun RhythmScreen(nav: Nav) {
    // Bumping the session key restarts RhythmContent with fresh state.
    var rhythmSession by remember { mutableStateOf(0) }
    // Restart bumps the session key, which discards all remembered RhythmContent state, including
    // the shuffled patterns.
    key(rhythmSession) { RhythmContent(nav) { rhythmSession++ } }
}

/**
 * Each value is a note length in beats, where 1f is one beat and 2f is two. Every pattern adds up
 * to four beats.
 */
private val PATTERNS = listOf(
    listOf(1f, 1f, 2f), listOf(2f, 1f, 1f), listOf(1f, 2f, 1f),
    listOf(2f, 2f), listOf(1f, 1f, 1f, 1f),
)

// ── Rhythm drum ───────────────────────────────────────────────────────────────

@Composable
private fun RhythmContent(nav: Nav, restart: () -> Unit) {
    val app = LocalApp.current
    // There are exactly five patterns, so taking 5 after shuffling plays each one once, in random
    // order.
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
    // Clamped to the last index so reading the pattern can't go past the five picked ones.
    val pattern = picked[round.coerceAtMost(4)]
    val rounds = 5
    // 600 ms per beat is 100 beats per minute.
    val beatMs = 600L

    LaunchedEffect(Unit) { app.say("Listen to the drum, then tap it back!") }

    // Plays the pattern, counts in four beats, then hands over to the player.
    fun demo() = scope.launch {
        phase = "demo"
        for ((i, len) in pattern.withIndex()) {
            beatLit = i
            app.synth.drum()
            delay((beatMs * len).toLong())
        }
        beatLit = -1
        phase = "count"
        for (c in 0..3) {
            app.synth.click(c == 0); delay(beatMs)
        }
        taps.clear(); phase = "tap"
    }

    fun drumTap() {
        if (phase != "tap") return
        drumHit++
        app.synth.drum(); taps += System.currentTimeMillis()
        // The round is judged as soon as the number of taps equals the number of notes. Nothing is
        // judged on timing until then.
        if (taps.size == pattern.size) {
            val t0 = taps[0]
            val expected = mutableListOf(0L)
            var acc = 0L
            // Expected onsets add up the lengths of all notes but the last. For [1, 1, 2] this
            // gives [0, 600, 1200].
            for (i in 0 until pattern.size - 1) { acc += (beatMs * pattern[i]).toLong(); expected += acc }
            // The first tap is left out: its offset and its expected offset are both 0.
            val ratios = taps.withIndex().drop(1).map { (i, t) -> (t - t0).toFloat() / expected[i] }
            // Each ratio is the actual offset divided by the expected offset. Taps at 0, 660 and
            // 1260 ms give ratios of 1.1 and 1.05, with a mean of 1.075.
            val mean = ratios.average().toFloat()
            // The spread is the standard deviation of the ratios divided by their mean. The added
            // 0.001 keeps the division away from zero. A steady but slower or faster tempo scales
            // all ratios equally and still gives a spread of 0. A two-note pattern has one ratio,
            // so its spread is always 0.
            val spread = ratios.map { (it - mean) * (it - mean) }.average().toFloat().let { kotlin.math.sqrt(it) } / (mean + 0.001f)
            // Stars are 3 minus the truncated value of spread × 3.5, clamped to 1..3. A spread of
            // 0.2 gives 3 stars, 0.4 gives 2, and 0.6 or more gives 1, so this path never gives 0
            // stars.
            val stars = (3 - (spread * 3.5f).toInt()).coerceIn(1, 3)
            roundStars = stars; total += stars
            phase = "judged"
            app.say(when (stars) { 3 -> "Perfect rhythm!"; 2 -> "Great!"; else -> "So close!" })
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar("🥁 Rhythm Drums", { nav.back() }) { Pill("⭐ $total", Color(0xFFFFF1B8)) }
        LinearDots(round, rounds)

        Row(
            Modifier.padding(16.dp).fillMaxWidth()
                .clip(RoundedCornerShape(24.dp)).background(Color.White).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            pattern.forEachIndexed { i, d ->
                val lit = beatLit == i || (phase == "tap" && i < taps.size)
                // Each block's weight is its length in beats, so a two-beat note is drawn twice as
                // wide as a one-beat note.
                Column(
                    Modifier.weight(d).clip(RoundedCornerShape(18.dp))
                        .background(if (lit) PS.orange else Color(0xFFFFE9CC)).padding(vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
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

        // Each tap flips drumHit between odd and even, which switches the target scale between 0.9
        // and 1. The low-damping spring makes the drum bounce.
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
                // The same button starts the first demo, moves to the next round, or finishes the
                // game after the last round.
                BigButton("", "👂", PS.blue, onClick = {
                    if (phase == "judged") {
                        if (round + 1 >= rounds) {
                            // This is the average stars per round, rounded to the nearest whole
                            // number. A total of 12 gives (12 + 2) / 5 = 2, and the maximum of 15
                            // gives 3.
                            val avg5 = ((total + rounds / 2) / rounds)
                            finished = avg5 to app.store.record("rhythm", "rhythm", "Rhythm Drums", avg5, 60)
                            // Returns before demo() so that no new round starts once the result is
                            // recorded.
                            return@BigButton
                        }
                        round++; roundStars = 0
                    }
                    demo()
                })
            }
            if (phase == "judged") {
                Text(
                    if (round + 1 >= rounds) "Tap 👂 to finish" else "Tap 👂 for the next rhythm",
                    color = PS.soft, modifier = Modifier.align(Alignment.CenterVertically),
                )
            }
        }
        }
        finished?.let { (st, nb) -> ResultOverlay(st, nb, onAgain = restart, onBack = { nav.back() }, onNext = null) }
    }
}

/** Grid of the finger warm-ups. */
@Composable
fun WarmUpsScreen(nav: Nav) {
    Column(Modifier.fillMaxSize()) {
        TopBar("🖐️ Finger Warm-ups", onBack = { nav.back() })
        LazyVerticalGrid(
            columns = GridCells.Adaptive(170.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each warm-up tile gets the whole list and its own index, the same way the lobby
            // tiles do.
            itemsIndexed(WarmUps.all) { i, _ -> WarmUpsGridTile(WarmUps.all, nav)(this, i) }
        }
    }
}

/** Plays one warm-up as a practice piece; offers the next warm-up if there is one. */
@Composable
fun WarmUpScreen(index: Int, nav: Nav) {
    // Each entry is destructured into title, emoji and notes. An index outside WarmUps.all throws
    // here.
    val (title, emoji, notes) = WarmUps.all[index]
    val spec = PracticeSpec(
        kind = "warmup", id = "w$index",
        title = title, emoji = emoji,
        intro = "Warm up your fingers! Follow the numbers: thumb is one.",
        tip = "Short daily warm-up: slow and even, curved fingers, relaxed wrist.",
        phrases = notes, bpm = 84,
    )
    // Keyed on index, so replacing this screen with the next warm-up gives PracticeScreen fresh
    // state and its auto-start runs again.
    key(index) {
        PracticeScreen(
            spec,
            onBack = { nav.back() },
            onNext = WarmUps.all.getOrNull(index + 1)?.let { { nav.replace(Screen.WarmUp(index + 1)) } },
            autoStart = true,
        )
    }
}

// ============================================================================
// Rhythm Tap (RHYTHM) — drum a rhythm: hear the beat, then tap the pattern,
//    scored for timing accuracy.
// ============================================================================
private data class RhythmPattern(val name: String, val mood: String, val beats: List<Float>)

/**
 * Runs the same demo, count-in and hand-over as demo() in RhythmContent, but it writes to state
 * holders passed in as arguments and returns the Job so the caller can cancel it.
 */
private fun rhythmContentDemo(scope: CoroutineScope, pattern: List<Float>, services: AppServices, beatMs: Long, taps: SnapshotStateList<Long>, phase: MutableState<String>, beatLit: MutableState<Int>): Job = scope.launch {
                    phase.value = "demo"
                    pattern.forEachIndexed { i, b -> beatLit.value = i; services.synth.drum(); delay((b * beatMs).toLong()) }
                    beatLit.value = -1; phase.value = "count"
                    repeat(4) { services.synth.click(it == 0); delay(beatMs) }
                    taps.clear(); phase.value = "tap"
                }

/**
 * Unlike drumTap, this judges by FollowScorer.timingScore. Its thresholds can give 0 stars, for
 * example with a score of 0.4.
 */
internal fun rhythmContentJudge(taps: SnapshotStateList<Long>, pattern: List<Float>, services: AppServices, roundStars: MutableState<Int>, total: MutableState<Int>, phase: MutableState<String>) {
                    val r = FollowScorer.timingScore(taps.toList(), pattern)
                    roundStars.value = when { r >= 0.85 -> 3; r >= 0.7 -> 2; r >= 0.45 -> 1; else -> 0 }
                    total.value += roundStars.value; phase.value = "judged"
                    services.say(when (roundStars.value) { 3 -> "Perfect rhythm!"; 2 -> "Great drumming!"; 1 -> "Good try!"; else -> "Let's try the next one!" })
                }

class LobbyGame(val route: String, val icon: String, val title: String, val sub: String)


// ── Metronome ─────────────────────────────────────────────────

@Composable
fun MetronomeScreen(nav: Nav) {
    val app = LocalApp.current
    var bpm by remember { mutableStateOf(80f) }
    var beatsPerBar by remember { mutableStateOf(4) }
    var running by remember { mutableStateOf(false) }
    var tick by remember { mutableStateOf(-1) }

    /**
     * Restarts whenever running or beatsPerBar changes, which resets the counter, so a new bar
     * length starts on an accented beat. When stopped, the loop is skipped and tick returns to -1,
     * which hides the beat number.
     */
    LaunchedEffect(running, beatsPerBar) {
        var t = 0
        while (running && isActive) {
            tick = t % beatsPerBar
            app.synth.click(accent = tick == 0)
            t++
            delay((60000 / bpm).toLong())
        }
        tick = -1
    }
    /**
     * Grows on beats 0 and 2. In a three-beat bar, beats 0 and 2 are adjacent in time, so the
     * circle stays large across the bar line.
     */
    val pulse by animateFloatAsState(
        if (tick >= 0 && tick % 2 == 0) 1.08f else 1f,
        animationSpec = tween(80), label = "m")

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
           horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar("⏱️ Metronome", onBack = { nav.back() })
        Box(Modifier.padding(16.dp).size(200.dp).scale(pulse).clip(CircleShape)
            .background(if (tick == 0) PS.pink else PS.purple),
            contentAlignment = Alignment.Center) {
            // While running it shows the beat number counted from 1; when stopped it shows the
            // tempo.
            Text(text = (if (tick >= 0) tick + 1 else bpm.toInt()).toString(),
                fontSize = 80.sp, fontWeight = FontWeight.Black, color = Color.White)
        }
        Text("${bpm.toInt()} beats per minute", fontSize = 20.sp, fontWeight = FontWeight.Bold,
            color = PS.ink)
        // The tempo is a float from 40 to 160. The labels truncate it with toInt, so 99.7 shows as
        // 99.
        Slider(bpm, { bpm = it }, valueRange = 40f..160f,
            modifier = Modifier.padding(horizontal = 32.dp).widthIn(max = 560.dp),
            colors = SliderDefaults.colors(thumbColor = PS.purple, activeTrackColor = PS.purple))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BigButton(text = "", emoji = "🐢", color = PS.green, onClick = { bpm = 60f })
            BigButton(text = "", emoji = "🚶", color = PS.blue, onClick = { bpm = 90f })
            BigButton(text = "", emoji = "🐇", color = PS.orange, onClick = { bpm = 120f })
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only 2, 3 and 4 beats per bar can be chosen, and the selected one is drawn in the
            // stronger purple.
            for (b in listOf(2, 3, 4)) {
                BigButton("$b beats",
                    color = if (beatsPerBar == b) PS.purple else Color(0xFFB9AEE0),
                    fontSize = 16.sp, onClick = { beatsPerBar = b })
            }
        }
        Spacer(Modifier.height(14.dp))
        // Toggling running restarts the effect above, which starts the clicks or stops them and
        // clears the beat display.
        BigButton(if (running) "Stop" else "Start",
            if (running) "⏹️" else "▶️",
            if (running) PS.red else PS.green,
            fontSize = 24.sp, onClick = { running = !running })
    }
}
