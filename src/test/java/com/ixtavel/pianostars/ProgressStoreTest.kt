/*
 * Tests ProgressStore directly, outside any activity: how record merges results into Progress and
 * returns newly won badges, how history is trimmed, and that toJson and fromJson round-trip every
 * field. Each store reads and writes the application's shared preferences, so a second store()
 * sees what the first saved.
 */
package com.ixtavel.pianostars

import androidx.test.core.app.ApplicationProvider
import com.ixtavel.pianostars.data.HistoryEntry
import com.ixtavel.pianostars.data.Progress
import com.ixtavel.pianostars.data.ProgressStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressStoreTest {
    private fun store() = ProgressStore(ApplicationProvider.getApplicationContext())

    @Test fun recordKeepsBestStarsCapsGameStarsTrimsHistoryAndAwardsBadgesOnce() {
        val s = store()
        // First perfect lesson wins two badges; a worse repeat wins none and keeps the best 3
        // stars.
        assertEquals(listOf("first_lesson", "perfect"), s.record("lesson", "l1", "Hello Middle C", 3, 60).map { it.id })
        assertEquals(emptyList<String>(), s.record("lesson", "l1", "Hello Middle C", 1, 60).map { it.id })
        assertEquals(3, s.progress.lessonStars["l1"])
        s.record("notegame", "7", "Note Detective 7/10", 2, 60)
        s.record("notegame", "5", "Note Detective 5/10", 1, 60)
        // The score is passed as the id; the best, 7, survives a later 5.
        assertEquals(7, s.progress.noteGameBest)
        repeat(9) { s.record("rhythm", "rhythm", "Rhythm Drums", 3, 60) }
        // Game stars sum every game record: 2 + 1 + 9 × 3 = 30.
        assertEquals(30, s.progress.gameStars)
        assertEquals(3, s.progress.rhythmBest)
        repeat(300) { s.record("warmup", "w0", "Warm-up $it", 1, 5) }
        // 313 records were made but history keeps the newest 300, so the last is Warm-up 299.
        assertEquals(300, s.progress.history.size)
        assertEquals("Warm-up 299", s.progress.history.last().title)
        assertEquals(s.progress, store().progress)     // saved, and read back by a new store
    }

    @Test fun progressSurvivesAJsonRoundTripAndResetKeepsTheSettings() {
        // Positional arguments fill Progress in declaration order, followed by named settings.
        val p = Progress(mapOf("l1" to 2), mapOf("twinkle" to 3), listOf(HistoryEntry(5, "song", "Twinkle", 3, 61)),
            setOf("2026-12-15"), setOf("first_song"), 8, 2, 12, voiceOn = false, showLetters = false, micSensitivity = 0)
        assertEquals(p, ProgressStore.fromJson(JSONObject(ProgressStore.toJson(p).toString())))
        val s = store()
        s.update { p }
        s.reset()
        // Reset drops everything except the three settings.
        assertEquals(Progress(voiceOn = false, showLetters = false, micSensitivity = 0), s.progress)
    }
}
