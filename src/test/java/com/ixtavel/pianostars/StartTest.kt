/*
 * Robolectric Compose tests of the home screen for a fresh profile: its tiles and zero counters, a
 * greeting spoken only once, and moving to each screen and back. A second test starts the app with
 * each launch extra and checks that the named screen opens on top of home, so back lands on home.
 */
package com.ixtavel.pianostars

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun homeShowsItsGridGreetsOnceAndEachTileOpensItsScreen() {
        runApp {
            rule.waitForIdle()
            // A new profile shows zero counters: 0/14 lessons matches the fourteen lessons, and
            // 0/13 is the sticker count.
            for (t in listOf("Ready to play,", "Pianist! 👋", "⭐ 0", "Lesson Map", "0/14 lessons", "Pick a Song", "Games", "Stickers", "0/13", "Next: Hello Middle C", "Grown-ups"))
                rule.onNodeWithText(t).assertExists()
            assertEquals(listOf("Hi! Let's play piano!"), tts.spokenTextList)
            for ((tile, title) in listOf("Lesson Map" to "🗺️ Lesson Map", "Pick a Song" to "🎵 Pick a Song", "Games" to "🎮 Games",
                    "Stickers" to "🏅 My Stickers", "Next: Hello Middle C" to "🏠 Hello Middle C", "Grown-ups" to "👪 Grown-ups only")) {
                rule.onNodeWithText(tile).performClick()
                rule.onNodeWithText(title).assertExists()
                pressBack()
                rule.onNodeWithText("Ready to play,").assertExists()
            }
            // After six trips away and back, the greeting must still have been spoken just once.
            assertEquals(1, tts.spokenTextList.count { it == "Hi! Let's play piano!" })
        }
    }

    @Test fun launchExtrasOpenTheirScreensOverHome() {
        for ((extra, title) in listOf("parent" to "👪 Parent Corner", "map" to "🗺️ Lesson Map", "lesson" to "🥐 Hot Cross Buns",
                "song" to "🎵 Pick a Song", "songview" to "⭐ Twinkle Twinkle Little Star", "stickers" to "🏅 My Stickers", "games" to "🎮 Games")) {
            runApp(extra) {
                rule.onNodeWithText(title).assertExists()
                pressBack()
                rule.onNodeWithText("Ready to play,").assertExists()
                // Once back on home, the extra's screen title must no longer be among the texts on
                // screen.
                assertTrue(rule.screenTexts().none { it == title })
            }
        }
    }
}
