/*
 * Checks the lesson map, the stickers screen and what stored progress does across launches.
 * Progress is set either by storeProgress before launch or by services.store.record while the
 * screen is open, and the screens must reflect it. The last test also shows that a stored value
 * the app cannot read gives a fresh default Progress.
 */
package com.ixtavel.pianostars

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.ixtavel.pianostars.data.Badges
import com.ixtavel.pianostars.data.Lessons
import com.ixtavel.pianostars.data.Progress
import com.ixtavel.pianostars.data.ProgressStore
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun theMapOpensLessonTwoOnceLessonOneHasAStarAndOpenLessonsOpenOnTap() = runApp("map") {
        assertFalse("lesson 2 is locked", "✋" in rule.screenTexts())
        // Recording one star for l1 while the map is open must unlock lesson 2 without
        // relaunching.
        services.store.record("lesson", "l1", "Hello Middle C", 1, 60)
        rule.onNodeWithText("✋").performClick()
        rule.onNodeWithText("✋ Finger Numbers").assertExists()
    }

    @Test fun stickersShowWhichAreEarnedAndThePillsShowStarsStreakAndLessons() {
        // Three stars on l1 and today's day key expect 3 stars, a 1-day streak and 1 lesson.
        storeProgress(Progress(lessonStars = mapOf("l1" to 3), days = setOf(ProgressStore.dayKey(Date()))))
        runApp("stickers") {
            rule.onNodeWithText("⭐ 3 stars").assertExists()
            rule.onNodeWithText("🔥 1 days").assertExists()
            rule.onNodeWithText("🎹 1 lessons").assertExists()
            for (badge in Badges.all) {
                // Each badge is scrolled into view first, so its status text is in the semantics
                // tree.
                rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(badge.title))
                val texts = rule.screenTexts()
                // Only these two badges are earned by three stars on one lesson.
                val earned = badge.id == "first_lesson" || badge.id == "perfect"
                // The text right after a badge's title, in reading order, is its status.
                assertEquals(badge.title, if (earned) "✅ Earned!" else "🔒 Keep going", texts[texts.indexOf(badge.title) + 1])
            }
        }
    }

    @Test fun whatALessonRecordsOutlivesRecreationAndUnreadableDataStartsFresh() {
        runApp {
            rule.onNodeWithText("Next: Hello Middle C").performClick()
            rule.onNodeWithText("Let's play!").performClick()
            rule.playNotes(Lessons.all[0].phrases.flatten())
            val stars = services.store.progress.totalStars
            assertTrue(stars > 0)
            // Recreating the activity must keep the stars and the next lesson.
            scenario.recreate()
            rule.onNodeWithText("⭐ $stars").assertExists()
            rule.onNodeWithText("Next: Finger Numbers").assertExists()
        }
        // "lots" is not a number, so the stored progress cannot be read and the next launch starts
        // from Progress().
        ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("piano_stars", 0)
            .edit().putString("progress", "{\"lessonStars\": {\"l1\": \"lots\"}}").commit()
        runApp {
            rule.onNodeWithText("⭐ 0").assertExists()
            assertEquals(Progress(), services.store.progress)
        }
    }
}
