/*
 * Plays lessons by tapping keys and by feeding synthetic piano audio to the microphone shadow. The
 * tests check feedback texts, stored stars and the mic and synth state: the mic is muted while the
 * app's own tones sound and listens again afterwards. quietMic clears the audio source after each
 * test so tones set by one test are not read by the next.
 */
package com.ixtavel.pianostars

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ixtavel.pianostars.data.Lessons
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class PracticeTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Matches one of seven praise words, "!", a space and more text, e.g. "Great! Keep going".
     */
    private val praise = Regex("^(Yay|Great|Super|Nice|Wow|Yes|Cool)! .+")

    @After fun quietMic() = ShadowAudioRecord.clearSource()

    /**
     * True when any on-screen text is praise.
     */
    private fun feedbackIsPraise() = rule.screenTexts().any { praise.matches(it) }

    @Test fun lessonOnePlaysPartThenWholeLessonToStarsAndSticker() = runApp {
        rule.onNodeWithText("Next: Hello Middle C").performClick()
        rule.onNodeWithText("Hear it").performClick()
        // Hear it speaks the first lesson's intro text.
        assertEquals(Lessons.all[0].intro, tts.lastSpokenText)
        rule.onNodeWithText("Let's play!").performClick()

        // Several nodes can read "1", so the highest, the part selector, is tapped.
        rule.tapHighest("1")                       // part 1: four Cs
        rule.tapLowest("D")
        rule.onNodeWithText("Oops! Find C 🐱").assertExists()
        rule.tapLowest("C")
        // Tapping a key mutes the mic so its own tone is not heard as playing; 700 ms later it
        // must listen again.
        assertTrue("the key's tone is kept from the mic", services.mic.muted)
        rule.mainClock.advanceTimeBy(700)
        assertFalse("the mic listens again once the tone died away", services.mic.muted)
        repeat(3) { rule.tapLowest("C") }
        rule.onNodeWithText("Part done! 🎈").assertExists()
        rule.onNodeWithText("Next part").performClick()

        rule.tapHighest("🎵 All")                  // the whole lesson: eight Cs
        repeat(3) { rule.tapLowest("C") }
        // In the whole lesson the first three notes get no praise, the fourth does.
        assertFalse(feedbackIsPraise())
        rule.tapLowest("C")
        assertTrue("every fourth note is praised", feedbackIsPraise())
        repeat(4) { rule.tapLowest("C") }
        // The eighth note finishes the lesson and earns the First Lesson sticker, with one to
        // three stars saved.
        assertTrue(rule.screenTexts().contains("New sticker!"))
        rule.onNodeWithText("First Lesson").assertExists()
        assertTrue(services.store.progress.lessonStars.getValue("l1") in 1..3)

        rule.onNodeWithText("🏠").performClick()
        rule.onNodeWithText("Next: Finger Numbers").assertExists()
    }

    /**
     * Listen sets the synth playing and mutes the mic; stop clears both.
     */
    @Test fun listenPlaysThePartWithTheMicMutedStopEndsItAndSlowPlaysAtSixtyFivePercent() = runApp("lesson") {
        rule.onNodeWithText("Let's play!").performClick()
        rule.onNodeWithText("👂").performClick()
        assertTrue(services.synth.isPlayingSequence)
        assertTrue(services.mic.muted)
        rule.onNodeWithText("⏹️").performClick()
        assertFalse(services.synth.isPlayingSequence)
        assertFalse(services.mic.muted)

        // Hot Cross Buns is 20 beats: 12.5 s at 96 bpm, 19.4 s when slow (62 bpm).
        rule.onNodeWithText("🐇").performClick()
        rule.onNodeWithText("👂").performClick()
        // At 14 s a normal-speed play of 12.5 s would have ended, so still playing shows the slow
        // tempo; by 20 s, past 19.4 s, it has stopped and Listen is back.
        rule.mainClock.advanceTimeBy(14_000)
        assertTrue(services.synth.isPlayingSequence)
        rule.mainClock.advanceTimeBy(6_000)
        assertFalse(services.synth.isPlayingSequence)
        rule.onNodeWithText("👂").assertExists()
    }

    @Test fun pianoTonesHeardByTheMicPlayTheLessonThrough() {
        // Permission is granted and the source set before launch so the lesson can start listening
        // at once.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Lesson one's notes are played as tones, each after a short silence.
        val tones = PianoTones(Lessons.all[0].phrases.flatten().map { it.midi })
        ShadowAudioRecord.setSourceProvider { tones }
        runApp {
            rule.onNodeWithText("Next: Hello Middle C").performClick()
            rule.onNodeWithText("Let's play!").performClick()
            rule.onNodeWithText("🎤").assertExists()
            // Waits up to ten seconds of real time, since the audio is read in real time, until
            // the heard tones finish the lesson.
            rule.waitUntil(10_000) { rule.screenTexts().contains("New sticker!") }
            assertTrue(services.store.progress.lessonStars.getValue("l1") > 0)
        }
    }

    /**
     * With no permission granted the hint asks for a grown-up; the test answers the request with a
     * denial itself and the hint then points to the keys and Settings.
     */
    @Test fun withoutPermissionTheHintAsksAGrownUpThenSaysToTapTheKeys() = runApp("lesson") {
        rule.onNodeWithText("Let's play!").performClick()
        rule.onNodeWithText("🎤 I can listen to your real piano! Ask a grown-up to tap Allow.").assertExists()
        rule.onNodeWithText("Turn on listening").performScrollTo().performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.onNodeWithText("🎤 The mic is off, so tap the colourful keys below. A grown-up can turn the mic on in Settings.").assertExists()
    }
}
