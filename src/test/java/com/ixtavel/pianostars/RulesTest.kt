/*
 * Unit tests that pin the app's pure rules: note scoring and stars, parsing note names and
 * phrases, finger assignment, the song and lesson catalogues, progress totals and streaks, badges,
 * pitch tracking of synthetic tones, song search, and building the update address. Each test
 * builds its inputs inline and checks exact values, so a changed threshold or table fails here
 * first. The private tone and heard helpers work as a pair in place of live microphone input: tone
 * makes the samples and heard replays them through the detector and tracker.
 */
package com.ixtavel.pianostars

import com.ixtavel.pianostars.audio.NoteTracker
import com.ixtavel.pianostars.audio.YinPitchDetector
import com.ixtavel.pianostars.data.Badges
import com.ixtavel.pianostars.data.Lessons
import com.ixtavel.pianostars.data.Progress
import com.ixtavel.pianostars.data.ProgressStore
import com.ixtavel.pianostars.music.FollowScorer
import com.ixtavel.pianostars.music.FollowScorer.Outcome.CORRECT
import com.ixtavel.pianostars.music.FollowScorer.Outcome.DONE
import com.ixtavel.pianostars.music.FollowScorer.Outcome.IGNORED
import com.ixtavel.pianostars.music.FollowScorer.Outcome.WRONG
import com.ixtavel.pianostars.music.MusicNote
import com.ixtavel.pianostars.music.Notes
import com.ixtavel.pianostars.music.SongLibrary
import com.ixtavel.pianostars.music.SongMatcher
import com.ixtavel.pianostars.update.RemoteVersion
import com.ixtavel.pianostars.update.UpdateLogic
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test fun followScorerAcceptsAnyOctaveIgnoresRepeatsAndStrayHitsAndGivesStars() {
        // Outcomes are expected in order. 72 is C one octave up, so it counts, and a repeat of the
        // note just matched is ignored rather than wrong, even a full second later.
        val s = FollowScorer(listOf(60, 62, 64).map { MusicNote(it, 1f) })
        assertEquals(CORRECT, s.onNote(72, 0))        // C5 for C4
        assertEquals(IGNORED, s.onNote(60, 1_000))    // the C again
        assertEquals(WRONG, s.onNote(65, 1_100))
        assertEquals(CORRECT, s.onNote(50, 2_000))    // D3 for D4
        assertEquals(IGNORED, s.onNote(65, 2_100))    // a stray hit within 250 ms
        assertEquals(DONE, s.onNote(64, 3_000))
        assertEquals(IGNORED, s.onNote(64, 3_100))
        // The 2 correct notes, the DONE note and 1 wrong note give 3 / 4 = 0.75. The three IGNORED
        // hits count neither way.
        assertEquals(0.75, s.accuracy(), 1e-9)
        assertEquals(0.75, s.timing(), 1e-9)          // gaps of 2 s and 1 s for equal beats
        assertEquals(2, s.stars())

        // Gaps of 500, 500 and 1 000 ms over three equal beats must score 2/3, while a lone 900 ms
        // gap over one beat scores 1.0.
        assertEquals(2 / 3.0, FollowScorer.timingScore(listOf(0, 500, 1_000, 2_000), listOf(1f, 1f, 1f)), 1e-9)
        assertEquals(1.0, FollowScorer.timingScore(listOf(0, 900), listOf(1f)), 1e-9)
        // The third argument of starsFor decides whether any stars are given: full accuracy and
        // timing still give 0 when it is false. Otherwise lower accuracy and timing step down
        // through 2 and 1 to 0 at 0.3 and 0.3.
        assertEquals(listOf(3, 2, 1, 0, 0), listOf(FollowScorer.starsFor(1.0, 1.0, true), FollowScorer.starsFor(0.9, 0.8, true),
            FollowScorer.starsFor(0.5, 0.2, true), FollowScorer.starsFor(0.3, 0.3, true), FollowScorer.starsFor(1.0, 1.0, false)))
    }

    @Test fun notesParsePhrasesAndAssignFingers() {
        // A bare letter takes octave 4 and letter case does not matter. Numbers follow MIDI's 12 ×
        // (octave + 1) + semitone, so F#5 is 12 × 6 + 6 = 78 and Bb3 is 12 × 4 + 10 = 58.
        assertEquals(listOf(60, 60, 78, 58, 72), listOf("C", "C4", "F#5", "Bb3", "c5").map(Notes::parse))
        // Phrase tokens are note:duration:lyric, split on runs of spaces. q is 1 beat, h is 2 and
        // dq is 1.5. A missing duration means 1 beat, an underscore or a missing lyric gives an
        // empty one, and ~ stands for a space inside a lyric.
        assertEquals(listOf(MusicNote(60, 1f, "do"), MusicNote(65, 2f, ""), MusicNote(67, 1.5f, "a b"), MusicNote(69, 1f, "")),
            Notes.phrase(" C4:q:do  F4:h:_ G:dq:a~b A "))
        // An unknown duration code or note letter must fail with IllegalStateException rather than
        // be skipped.
        assertThrows(IllegalStateException::class.java) { Notes.phrase("C:x") }
        assertThrows(IllegalStateException::class.java) { Notes.parse("H4") }
        val fingers = { src: String -> Notes.assignFingers(Notes.phrase(src)).map { it.finger } }
        assertEquals(listOf(1, 2, 3, 4, 5, 5), fingers("C D E F G A"))   // A shifts the hand up
        // Fingers follow distance from the thumb's note rather than step count: with the thumb on
        // G3, C gets 4 and D gets 5, and returning to G3 puts the thumb back.
        assertEquals(listOf(1, 4, 5, 1), fingers("G3 C D G3"))
        assertEquals(listOf(1, 1, 5), fingers("E C3 E"))                   // the hand moves down to C3, then up
    }

    @Test fun songsAreBuiltFromTheirMeasuresAndLevelled() {
        // byId returns a nullable song, hence the !! on ids the library must contain.
        val twinkle = SongLibrary.byId("twinkle")!!
        assertEquals(6, twinkle.phrases.size)
        // Twinkle's first phrase expects the same finger on repeated notes, 5 after the first jump
        // up, and 4 on the step back down.
        assertEquals(listOf(1, 1, 5, 5, 5, 5, 4), twinkle.phrases[0].map { it.finger })
        assertEquals(listOf("twinkle little star", "twinkle twinkle"), twinkle.aliases)
        assertEquals("Traditional", twinkle.origin)
        assertEquals("L. van Beethoven (1824)", SongLibrary.byId("ode_to_joy")!!.origin)
        // Levels 1, 2 and 3 belong to these three ids, and getCategories must return this fixed
        // order rather than an alphabetical one.
        assertEquals(listOf(1, 2, 3), listOf("hot_cross_buns", "twinkle", "row_boat").map { SongLibrary.byId(it)!!.level })
        assertEquals(listOf("Nursery Rhymes", "Folk Songs", "Classics", "Holiday"), SongLibrary.getCategories())
    }

    @Test fun lessonsBuildFourteenInOrderWithTheirSongPhrases() {
        assertEquals((1..14).map { "l$it" }, Lessons.all.map { it.id })
        assertEquals((1..14).toList(), Lessons.all.map { it.number })
        val jingle = SongLibrary.byId("jingle_bells")!!.phrases
        // Lesson 13 must equal Jingle Bells phrases 0, 1, 2 and 7, and lesson 12 the first two
        // Twinkle phrases. Changing those song phrases breaks these checks unless the lessons
        // change to match.
        assertEquals(listOf(jingle[0], jingle[1], jingle[2], jingle[7]), Lessons.byId("l13")!!.phrases)
        assertEquals(SongLibrary.byId("twinkle")!!.phrases.take(2), Lessons.byId("l12")!!.phrases)
        assertTrue(Lessons.all.all { l -> l.phrases.flatten().all { it.finger in 1..5 } })
        assertNull(Lessons.byId("l15"))
    }

    @Test fun progressUnlocksStreaksAndTotals() {
        val today = Calendar.getInstance()
        // daysAgo clones today before shifting it, so every offset counts from the same moment and
        // today itself never moves.
        fun daysAgo(vararg n: Int) = n.map { ProgressStore.dayKey((today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -it) }.time) }.toSet()
        val p = Progress(lessonStars = mapOf("l1" to 2, "l2" to 0), songStars = mapOf("twinkle" to 3), gameStars = 4,
            history = listOf(com.ixtavel.pianostars.data.HistoryEntry(0, "lesson", "x", 2, 90), com.ixtavel.pianostars.data.HistoryEntry(0, "song", "y", 3, 40)))
        // Index 0 is open from the start, and index 1 opens because l1 has stars. l2 holds 0
        // stars, so index 2 stays locked.
        assertTrue(p.isUnlocked(0) && p.isUnlocked(1))
        assertFalse(p.isUnlocked(2))
        // 2 + 0 lesson stars, 3 song stars and 4 game stars make 9 in total. Only l1 counts as
        // done, and the history seconds 90 + 40 make 130.
        assertEquals(9, p.totalStars)
        assertEquals(1, p.lessonsDone)
        assertEquals(130, p.practiceSeconds)
        assertEquals(3, p.bestStars("twinkle"))
        assertEquals(0, p.bestStars("abc"))
        // Streaks count back over consecutive days. Days 0, 1 and 2 give 3, and the gap at day 3
        // cuts off day 4. Days 2 and 3 give 0 because yesterday is missing.
        assertEquals(3, Progress(days = daysAgo(0, 1, 2, 4)).streak(today))
        assertEquals(2, Progress(days = daysAgo(1, 2)).streak(today))         // today not practised yet
        assertEquals(0, Progress(days = daysAgo(2, 3)).streak(today))
    }

    @Test fun badgesFollowProgress() {
        fun earned(p: Progress) = Badges.all.filter { it.earned(p) }.map { it.id }.toSet()
        assertEquals(emptySet<String>(), earned(Progress()))
        assertEquals(setOf("first_lesson", "first_song"), earned(Progress(lessonStars = mapOf("l4" to 1))))
        // stars10 comes from 3 + 3 + 3 + 0 song stars plus 1 game star. Because d has 0 stars,
        // exactly three songs count toward songs3.
        assertEquals(setOf("first_song", "perfect", "songs3", "stars10", "note_reader", "rhythm"),
            earned(Progress(songStars = mapOf("a" to 3, "b" to 3, "c" to 3, "d" to 0), gameStars = 1, noteGameBest = 8, rhythmBest = 3)))
        // graduate needs every lesson, so dropping only l1 must withhold it.
        assertTrue("graduate" in earned(Progress(lessonStars = Lessons.all.associate { it.id to 1 })))
        assertFalse("graduate" in earned(Progress(lessonStars = Lessons.all.drop(1).associate { it.id to 1 })))
    }

    /** Runs [pcm] through the tracker the way MicListener does: a 2048-sample window moved 1024 at a time. */
    private fun heard(pcm: FloatArray): List<Int> {
        val tracker = NoteTracker()
        val yin = YinPitchDetector(44100, 2048)
        val window = FloatArray(2048)
        val out = mutableListOf<Int>()
        // Each hop slides the newer 1024 samples to the front and appends the next 1024, so each
        // window overlaps the previous one by half. The first window starts half zeros, and any
        // tail shorter than 1024 samples is dropped.
        for (hop in 0 until pcm.size / 1024) {
            System.arraycopy(window, 1024, window, 0, 1024)
            System.arraycopy(pcm, hop * 1024, window, 1024, 1024)
            val rms = YinPitchDetector.rms(window)
            // Windows quieter than tracker.minRms skip pitch detection and pass -1.0 as the pitch.
            // process returns null until it settles on a note, and only those settled notes are
            // collected.
            tracker.process(if (rms >= tracker.minRms) yin.detect(window) else -1.0, rms)?.let(out::add)
        }
        return out
    }

    /**
     * A sine of amplitude 0.3 sampled at 44 100 Hz. A 0.4 s tone is 17 640 samples, about 17 hops.
     */
    private fun tone(midi: Int, seconds: Double) = FloatArray((44100 * seconds).toInt()) { i ->
        (0.3 * sin(2 * PI * Notes.freq(midi) * i / 44100)).toFloat()
    }

    @Test fun trackerHearsOneNoteForASteadyToneRepeatsOnAReAttackAndNothingInSilence() {
        // Each case starts with a quarter second of zeros, 11 025 samples.
        val silence = FloatArray(44100 / 4)
        assertEquals(listOf(60), heard(silence + tone(60, 1.0)))
        // The same note counts twice only because silence separates the two attacks. A change of
        // pitch counts without any gap.
        assertEquals(listOf(67, 67), heard(silence + tone(67, 0.4) + silence + tone(67, 0.4)))
        assertEquals(listOf(64, 65), heard(silence + tone(64, 0.4) + tone(65, 0.4)))   // a legato move
        assertEquals(emptyList<Int>(), heard(FloatArray(44100)))
    }

    @Test fun songMatcherFindsTitlesAliasesAccentsAndSlipsButNotUnknownSongs() {
        for ((query, id) in listOf("Frère Jacques!" to "are_you_sleeping", "twinkel" to "twinkle", "mary" to "mary_lamb",
                "old mcdonald" to "old_macdonald", "JINGLE BELLS" to "jingle_bells", "happy bday" to "happy_birthday", "twin" to "twinkle"))
            assertEquals(query, id, SongMatcher.best(query)?.id)
        // Unknown titles, empty and blank queries, and pure punctuation must give null rather than
        // a weak match.
        for (query in listOf("greensleeves", "", "   ", "!!")) assertNull(query, SongMatcher.best(query))
        // search scores every song instead of filtering, lists the best first, and keeps every
        // score between 0 and 1.
        val all = SongMatcher.search("row your boat")
        assertEquals(SongLibrary.songs.size, all.size)
        assertEquals("row_boat", all.first().song.id)
        assertTrue(all.zipWithNext().all { (a, b) -> a.score >= b.score } && all.all { it.score in 0.0..1.0 })
    }

    @Test fun updateLogicBuildsTheVersionAddressRejectsMistypesAndComparesBuilds() {
        // Surrounding spaces and a trailing slash are removed before /app/version.json is added,
        // so both forms give the same address.
        assertEquals("http://127.0.0.1:8765/app/version.json", UpdateLogic.versionJsonUrl(" http://127.0.0.1:8765/ "))
        assertEquals("https://updates.example/app/version.json", UpdateLogic.versionJsonUrl("https://updates.example"))
        // A malformed or missing scheme, a bare host, an empty string or an empty host must throw
        // IllegalArgumentException.
        for (bad in listOf("htp:/oops", "updates.example", "", "http://", "ftp://updates.example"))
            assertThrows(bad, IllegalArgumentException::class.java) { UpdateLogic.versionJsonUrl(bad) }
        // isNewer is true only for a remote build strictly above the installed 5, so equal and
        // lower builds are not updates.
        assertEquals(listOf(true, false, false), listOf(6, 5, 4).map { UpdateLogic.isNewer(RemoteVersion("x", it, ""), 5) })
    }
}
