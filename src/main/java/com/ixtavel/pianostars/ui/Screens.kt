/*
 * Builds the app's Compose screens: home, lesson map, lesson, song, song picker and stickers, plus
 * the shared Tile and SongCard widgets. Home, map, picker and stickers read the app object from
 * LocalApp and a progress snapshot from app.store.state.value, then use it for stars, unlocks,
 * streaks and badges. Navigation goes through nav.go, nav.back and nav.replace with Screen values.
 * Lesson and song screens turn their data into a PracticeSpec and hand it to PracticeScreen inside
 * key(id), so a new id starts with fresh practice state. The song picker pairs live SongMatcher
 * suggestions with a committed search term held in state.
 */
package com.ixtavel.pianostars.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.ixtavel.pianostars.Nav
import com.ixtavel.pianostars.Screen
import com.ixtavel.pianostars.data.Badges
import com.ixtavel.pianostars.data.Lessons
import com.ixtavel.pianostars.LocalApp
import com.ixtavel.pianostars.music.Song
import com.ixtavel.pianostars.music.SongLibrary
import com.ixtavel.pianostars.music.SongMatcher
import kotlin.math.sin

/** A friendly big tile for the home screen. */
@Composable
fun Tile(
    title: String,
    emoji: String,
    color: Color,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    onClick: () -> Unit,
) {
    // Press state lives only inside this tile and drives the shrink animation below.
    var pressed by remember { mutableStateOf(false) }
    // Animates between 0.94 and 1 each time pressed flips, so the tile shrinks while held and
    // springs back on release.
    val scale by animateFloatAsState(if (pressed) 0.94f else 1f, label = "t")
    Column(
        modifier = modifier
            .scale(scale)
            .shadow(8.dp, RoundedCornerShape(30.dp))
            .clip(RoundedCornerShape(30.dp))
            .background(Brush.linearGradient(listOf(color.copy(alpha = 0.8f), color)))
            .pointerInput(Unit) {
                // onPress suspends until the finger lifts or the gesture is cancelled.
                // tryAwaitRelease returns false on cancel, so onClick runs only on a real release,
                // while pressed is reset in both cases.
                detectTapGestures(onPress = {
                    pressed = true
                    val released = tryAwaitRelease()
                    pressed = false
                    if (released) onClick()
                })
            }
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(emoji, fontSize = 56.sp)
        Text(title, color = Color.White, fontSize = 22.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        // subtitle defaults to an empty string, and an empty value means no third line is drawn.
        if (subtitle.isNotEmpty()) {
            Text(subtitle, color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp,
                textAlign = TextAlign.Center)
        }
    }
}

// ---- HOME ----
@Composable
fun HomeScreen(nav: Nav) {
    val app = LocalApp.current
    // A single snapshot of progress is read here and passed into the grid content.
    val p = app.store.state.value

    // greet once
    LaunchedEffect(Unit) {
        // The greeted flag is kept on the app object rather than in remember. LaunchedEffect(Unit)
        // runs again each time Home enters composition, and the flag keeps the greeting from
        // repeating on later visits.
        if (!app.greeted) {
            app.greeted = true
            app.say("Hi! Let's play piano!")
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // In landscape the tile height follows the screen height instead of the width.
        val landscape = maxWidth > maxHeight
        // A width over 560dp or any landscape layout counts as wide and gets four columns instead
        // of two.
        val wide = maxWidth > 560.dp || landscape
        val cols = if (wide) 4 else 2
        // In landscape the cell is 42% of the height, clamped to 120–220dp; otherwise it is width
        // divided by columns, clamped to 130–240dp. For example, 400dp portrait gives 2 columns of
        // 200dp, and 800×400dp landscape gives 4 columns of 168dp.
        val cell = if (landscape) (maxHeight * 0.42f).coerceIn(120.dp, 220.dp)
                   else (maxWidth / cols).coerceIn(130.dp, 240.dp)
        LazyVerticalGrid(
            columns = GridCells.Fixed(cols),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            content = HomeGridContent(p, cell, app, nav),
        )
    }
}

// ---- LESSON MAP ----
@Composable
fun LessonMapScreen(nav: Nav) {
    val app = LocalApp.current
    val p = app.store.state.value
    Column(Modifier.fillMaxSize()) {
        TopBar("🗺️ Lesson Map", onBack = { nav.back() }, trailing = {
            Pill("⭐ ${p.lessonStars.values.sum()}", Color(0xFFFFF1B8))
        })
        // The map scrolls vertically, and BoxWithConstraints supplies maxWidth for the curve
        // layout.
        BoxWithConstraints(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            val nodeSize = 96.dp
            val rowH = 150.dp
            // The swing is 75% of half the width left over after one node, so nodes stay inside
            // the screen. At 400dp wide: (400−96)/2×0.75 = 114dp around a centre of 200dp.
            val amp = (maxWidth - nodeSize) / 2f * 0.75f
            val centerX = maxWidth / 2f
            val total = Lessons.all.size
            // Node centers wind along a sine curve down the map.
            val xs = List(total) { i -> centerX + sin(i * 0.9).toFloat() * amp }

            // Each lesson takes one 150dp row, with a 20dp top margin and 20dp spare at the
            // bottom. Node i's top is at rowH×i+20dp, and its centre adds half of nodeSize.
            Box(Modifier.fillMaxWidth().height(rowH * total + 40.dp)) {
                // Path
                Canvas(Modifier.matchParentSize()) {
                    // Segment i joins node i to node i+1 at their centres. With fewer than two
                    // lessons the range is empty and no path is drawn.
                    for (i in 0 until total - 1) {
                        val from = Offset(xs[i].toPx(), (rowH * i + 20.dp + nodeSize / 2).toPx())
                        val to = Offset(xs[i + 1].toPx(), (rowH * (i + 1) + 20.dp + nodeSize / 2).toPx())
                        // Each segment is coloured by whether its destination lesson is unlocked,
                        // so the path turns grey where locking begins.
                        drawLine(
                            color = if (p.isUnlocked(i + 1)) PS.blue.copy(alpha = 0.4f) else Color(0xFFD8E3F0),
                            start = from, end = to, strokeWidth = 8.dp.toPx(), cap = StrokeCap.Round,
                        )
                    }
                }
                for (i in 0 until total) {
                    val lesson = Lessons.all[i]
                    // isUnlocked is given the lesson's list index, while stars are looked up by
                    // lesson id.
                    val unlocked = p.isUnlocked(i)
                    val stars = p.lessonStars[lesson.id] ?: 0
                    // Any unlocked lesson with no stars counts as next, so more than one node can
                    // bounce at once.
                    val next = unlocked && stars == 0
                    Column(
                        Modifier.offset(xs[i] - 70.dp, rowH * i + 20.dp).width(140.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        val nodeColor = if (!unlocked) Color(0xFFCFC8E3)
                        else listOf(PS.pink, PS.orange, PS.green, PS.blue, PS.purple)[i % 5]
                        val content: @Composable () -> Unit = {
                            Box(
                                Modifier.size(nodeSize).clip(CircleShape)
                                    .background(nodeColor)
                                    .then(if (unlocked) Modifier.pointerInput(lesson.id) {
                                        detectTapGestures(onTap = { nav.go(Screen.Lesson(lesson.id)) })
                                    } else Modifier),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (unlocked) Text(lesson.emoji, fontSize = 34.sp)
                                else Icon(Icons.Default.Lock, null, tint = Color.White, modifier = Modifier.size(28.dp))
                            }
                        }
                        // Bouncy wraps the same node content used for the other nodes, so only the
                        // animation differs.
                        if (next) Bouncy(content)
                        else content()
                        Text("${lesson.number}. ${lesson.title}", color = if (unlocked) PS.ink else PS.soft,
                            fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                            maxLines = 2)
                        if (unlocked) StarRow(stars, 18.sp)
                    }
                }
            }
        }
    }
}

// ---- LESSON ----
@Composable
fun LessonScreen(id: String, nav: Nav) {
    // An unknown id makes the screen draw nothing instead of failing.
    val lesson = Lessons.byId(id) ?: return
    val idx = Lessons.all.indexOf(lesson)
    // For the last lesson getOrNull gives null, which turns onNext into null below.
    val next = Lessons.all.getOrNull(idx + 1)
    // onNext moves to another lesson id while this screen can stay at the same spot in
    // composition. key(id) makes sure PracticeScreen's remembered state is dropped and not carried
    // into the next lesson.
    key(id) {
        PracticeScreen(
            spec = PracticeSpec(
                kind = "lesson",
                id = lesson.id,
                title = lesson.title,
                emoji = lesson.emoji,
                intro = lesson.intro,
                tip = lesson.tip,
                phrases = lesson.phrases,
                bpm = lesson.bpm,
                showHand = lesson.showHand,
                subtitle = "Lesson ${lesson.number} • about 3–5 minutes",
            ),
            onBack = { nav.back() },
            onNext = next?.let { n -> { nav.replace(Screen.Lesson(n.id)) } },
        )
    }
}

// ---- SONG ----
@Composable
fun SongScreen(id: String, nav: Nav) {
    // As with lessons, an unknown song id renders nothing.
    val song = SongLibrary.byId(id) ?: return
    key(id) {
        // Songs pass no showHand value and always pass a null onNext, unlike lessons.
        PracticeScreen(
            spec = PracticeSpec(
                kind = "song",
                id = song.id,
                title = song.title,
                emoji = song.emoji,
                intro = "Let's learn ${song.title}! First listen, then play it part by part.",
                tip = "Song in ${song.phrases.size} short parts. ${song.origin}. Tap 👂 to hear a part, " +
                    "🐢 for slow mode, 🎤 so the app listens to your piano.",
                phrases = song.phrases,
                bpm = song.bpm,
                subtitle = "${song.category} • ${song.origin}",
            ),
            onBack = { nav.back() },
            onNext = null,
        )
    }
}

// ---- PICK A SONG ----
@Composable
fun PickSongScreen(nav: Nav, initialQuery: String?) {
    val app = LocalApp.current
    val p = app.store.state.value
    // query holds the live text field contents.
    var query by remember { mutableStateOf(initialQuery ?: "") }
    // searched is the last committed term. It starts as initialQuery, so opening the screen with a
    // query shows results at once, and it stays null until a search otherwise.
    var searched by remember { mutableStateOf(initialQuery) }
    val focus = LocalFocusManager.current

    // Live matches while typing
    val trimmed = query.trim()
    // Recomputed only when the trimmed text changes. Under two characters it returns no
    // suggestions; otherwise it keeps matches scoring at least 0.30, up to six songs.
    val suggestions = remember(trimmed) {
        if (trimmed.length < 2) emptyList()
        else SongMatcher.search(trimmed).filter { it.score >= 0.30 }.take(6).map { it.song }
    }

    // Shared by the keyboard Search action and the Find button. It commits the trimmed text, hides
    // the keyboard and speaks the best match, though best() receives the untrimmed query.
    fun search() {
        searched = query.trim()
        focus.clearFocus()
        val best = SongMatcher.best(query)
        app.say(if (best != null) "Found it! ${best.title}" else "Hmm, I don't know that one yet. Try one of these!")
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("🎵 Pick a Song", onBack = { nav.back() }, trailing = {
            BigButton("", "🎲", PS.orange, fontSize = 16.sp, minHeight = 48.dp) {
                // random() throws if SongLibrary.songs is empty.
                nav.go(Screen.Song(SongLibrary.songs.random().id))
            }
        })
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Full-width items take the whole row of the adaptive grid, which keeps the headers
            // and the search bar out of the card columns.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = query, onValueChange = { query = it },
                            singleLine = true,
                            placeholder = { Text("Search any song: \"twinkle\", \"greensleeves\"…", fontSize = 16.sp) },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { search() }),
                            shape = RoundedCornerShape(16.dp),
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        BigButton("Find 🔎", color = PS.blue, minHeight = 56.dp) { search() }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("Type any tune — the app listens (even out of tune) and matches the closest song 🎧",
                        color = PS.soft, fontSize = 14.sp)
                }
            }
            // live suggestions appear while typing
            if (suggestions.isNotEmpty() && trimmed != searched) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFEEF6FF)),
                        shape = RoundedCornerShape(18.dp)) {
                        Column(Modifier.padding(10.dp)) {
                            Text("✨ Did you mean…", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            suggestions.forEach { s ->
                                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                    .pointerInput(s.id) { detectTapGestures(onTap = { nav.go(Screen.Song(s.id)) }) }
                                    .padding(vertical = 8.dp, horizontal = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Text(s.emoji, fontSize = 22.sp)
                                    Spacer(Modifier.width(10.dp))
                                    Text(s.title, color = PS.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                    Text(levelName(s.level), color = PS.soft, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }
            val term = searched
            if (!term.isNullOrBlank()) {
                // The best match is recomputed from the committed term each time the grid content
                // is rebuilt.
                val resultSong = SongMatcher.best(term)
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White),
                        shape = RoundedCornerShape(18.dp)) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("🔎 Results for \"$term\"", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            if (resultSong != null) {
                                StarRow(p.bestStars(resultSong.id), 16.sp)
                                Spacer(Modifier.width(8.dp))
                                BigButton("Practice 🎹", color = PS.green, minHeight = 46.dp) { nav.go(Screen.Song(resultSong.id)) }
                            } else {
                                Text("Try another one 💕", color = PS.ink)
                            }
                        }
                    }
                }
                // The best match is removed from the other results. The list takes 3 when a best
                // match exists (4 cards with the result row) and 4 when none does.
                val others = SongMatcher.search(term)
                    .filter { it.song.id != resultSong?.id }
                    .take(if (resultSong != null) 3 else 4)
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(if (resultSong != null) "More songs to try" else "Closest songs",
                        color = PS.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                items(others) { match ->
                    SongCard(match.song, p.bestStars(match.song.id)) { nav.go(Screen.Song(match.song.id)) }
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text("All songs", color = PS.ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
            // Only levels 1 to 3 get sections, so songs with any other level are not listed under
            // All songs.
            for (level in 1..3) {
                // Each level's songs are sorted by title for a stable order.
                val songs = SongLibrary.songs.filter { it.level == level }.sortedBy { it.title }
                if (songs.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(levelName(level), color = PS.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                    items(songs) { song ->
                        SongCard(song, p.bestStars(song.id)) { nav.go(Screen.Song(song.id)) }
                    }
                }
            }
        }
    }
}

/**
 * Level 3 and any value other than 1 or 2 both map to the "Big challenge" label.
 */
fun levelName(level: Int) = when (level) {
    1 -> "🟢 Easy peasy"; 2 -> "🟡 Getting good"; else -> "🔴 Big challenge"
}

@Composable
internal fun SongCard(song: Song, stars: Int, onClick: () -> Unit) {
    val cols = listOf(PS.pink, PS.blue, PS.green, PS.orange, PS.purple)
    // Masking with 0x7fffffff makes the hash non-negative, so the modulo yields an index from 0 to
    // 4. String hashCode is deterministic, so a song keeps the same colour.
    val c = cols[(song.id.hashCode() and 0x7fffffff) % cols.size]
    Column(
        Modifier.height(160.dp).shadow(4.dp, RoundedCornerShape(24.dp))
            .clip(RoundedCornerShape(24.dp)).background(Color.White)
            .border(3.dp, c.copy(alpha = 0.4f), RoundedCornerShape(24.dp))
            .pointerInput(song.id) { detectTapGestures(onTap = { onClick() }) }
            .padding(10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(song.emoji, fontSize = 40.sp)
        Text(song.title, color = PS.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, maxLines = 2)
        Text(song.category, color = PS.soft, fontSize = 12.sp, maxLines = 1)
        StarRow(stars, 16.sp)
    }
}

// ---- STICKERS ----
@Composable
fun StickersScreen(nav: Nav) {
    val app = LocalApp.current
    val p = app.store.state.value
    Column(Modifier.fillMaxSize()) {
        TopBar("🏅 My Stickers", onBack = { nav.back() })
        Row(Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Pill("⭐ ${p.totalStars} stars", Color(0xFFFFF1B8))
            // streak() is evaluated on each recomposition from the same progress snapshot.
            Pill("🔥 ${p.streak()} days", Color(0xFFFFE0D1))
            Pill("🎹 ${p.lessonsDone} lessons", Color(0xFFE3F2FF))
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each badge's earned state is computed from the current progress snapshot and is not
            // stored.
            items(Badges.all) { b ->
                val earned = b.earned(p)
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White),
                    shape = RoundedCornerShape(24.dp)) {
                    Column(Modifier.fillMaxWidth().padding(12.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(b.emoji, fontSize = 38.sp)
                        Text(b.title, color = if (earned) PS.ink else PS.soft,
                            fontSize = 16.sp, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 2)
                        Spacer(Modifier.height(4.dp))
                        // RoundedCornerShape(50) sets each corner to 50 percent, which gives the
                        // label a pill shape.
                        Box(Modifier.clip(RoundedCornerShape(50))
                            .background(if (earned) Color(0xFFDFF7E8) else Color(0xFFEAF0F8))
                            .padding(horizontal = 8.dp, vertical = 3.dp)) {
                            Text(if (earned) "✅ Earned!" else "🔒 Keep going",
                                color = if (earned) PS.green else PS.soft, fontSize = 12.sp,
                                fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
