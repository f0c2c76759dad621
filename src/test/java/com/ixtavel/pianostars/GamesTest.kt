/*
 * Drives the games lobby and each of its four games through the real activity, stepping timed
 * phases with the Compose test clock and reading what was spoken from the speech shadow. Each test
 * launches with runApp("games"), taps a card, then checks on-screen texts and what landed in
 * services.store.progress. Note Detective and Rhythm Drums do not fix the notes or rhythms asked,
 * so the tests read them from the speech or the screen and work out the expected stars from that.
 * Rhythm Drums taps are spaced with Thread.sleep rather than the test clock, because that game
 * times taps by the wall clock.
 */
package com.ixtavel.pianostars

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.espresso.Espresso.pressBack
import com.ixtavel.pianostars.data.WarmUps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Maps a star count to the result headline; any count other than 1 to 3, including 0, gets the
     * try-again line, so headline(2) is "Great job!".
     */
    private fun headline(stars: Int) = when (stars) { 3 -> "Amazing!"; 2 -> "Great job!"; 1 -> "You did it!"; else -> "Let's try again!" }

    /**
     * Each card label opens a screen whose title carries an emoji prefix; pressBack must return to
     * the lobby, or the next card would not be found.
     */
    @Test fun theLobbyShowsFourCardsAndEachOpensItsGame() = runApp("games") {
        for ((card, title) in listOf("Note Detective" to "👀 Note Detective", "Rhythm Drums" to "🥁 Rhythm Drums",
                "Finger Warm-ups" to "🖐️ Finger Warm-ups", "Metronome" to "⏱️ Metronome")) {
            rule.onNodeWithText(card).performClick()
            // A second on the test clock is given to the opening screen before its title is looked
            // for.
            rule.mainClock.advanceTimeBy(1_000)
            rule.onNodeWithText(title).assertExists()
            pressBack()
        }
    }

    /**
     * The test always answers C, so the score depends on which notes the game picks; expected
     * feedback is derived from what was spoken each round.
     */
    @Test fun noteDetectiveJudgesTenRoundsAndSavesTheBestScore() = runApp("games") {
        rule.onNodeWithText("Note Detective").performClick()
        var right = 0
        repeat(10) { round ->
            rule.onNodeWithText("C").performClick()
            val said = tts.lastSpokenText
            // A right answer must be spoken exactly as "Yes! C"; a wrong one as "That was X" with
            // X not C, and the failing message shows what was said.
            if (said == "Yes! C") right++ else assertTrue(said, said.startsWith("That was ") && said != "That was C")
            rule.onNodeWithText("$right / 10").assertExists()
            // The screen feedback must agree with the speech: spoken "That was E" expects a text
            // containing "Oops! That was E".
            rule.onNodeWithText(if (said == "Yes! C") "Yes! It's C 🐱" else "Oops! That was ${said.removePrefix("That was ")}", substring = true).assertExists()
            // 1,400 ms moves past the feedback; after the tenth round the result appears instead
            // of a new question, hence the round < 9 guard.
            rule.mainClock.advanceTimeBy(1_400)
            if (round < 9) rule.onNodeWithText("Which note is this? 🤔").assertExists()
        }
        // 9 or 10 right gives 3 stars, 7 or 8 gives 2, 4 to 6 gives 1, else 0; e.g. 5 right
        // expects "You did it!".
        val stars = when { right >= 9 -> 3; right >= 7 -> 2; right >= 4 -> 1; else -> 0 }
        rule.onNodeWithText(headline(stars)).assertExists()
        assertEquals(right, services.store.progress.noteGameBest)
        assertEquals("Note Detective $right/10", services.store.progress.history.last().title)
    }

    /**
     * Each round runs listen, count-in, then the child's turn; exactly one round, the first with
     * three or more beats, is tapped off time to check the lower grade.
     */
    @Test fun rhythmDrumsPlaysCountsInTakesTapsAndJudgesFiveRounds() = runApp("games") {
        rule.onNodeWithText("Rhythm Drums").performClick()
        var total = 0
        var offTimeDone = false
        repeat(5) { round ->
            rule.onNodeWithText("👂").performClick()
            rule.onNodeWithText("Listen… 👂").assertExists()
            // 2,400 ms covers the playback and 2,500 ms the count-in before the tapping prompt.
            rule.mainClock.advanceTimeBy(2_400)
            rule.onNodeWithText("Get ready… 1, 2, 3, 4").assertExists()
            rule.mainClock.advanceTimeBy(2_500)
            rule.onNodeWithText("Your turn! Tap the drum 🥁").assertExists()
            // drumTap reads the wall clock, so taps are spaced in real time: in time (600 ms a beat),
            // or, in the first round of three or more taps, 80 ms and then 1,700 ms apart.
            val beats = rule.screenTexts().filter { it == "ta" || it == "ta-a" }.map { if (it == "ta") 1 else 2 }
            // Rounds with fewer than three beats are always tapped in time, so the off-time case
            // waits for a longer rhythm.
            val offTime = !offTimeDone && beats.size >= 3
            // Off time, four beats give onsets 0, 80, 1,780 and 3,480 ms; in time, beats [1, 2, 1]
            // fold to [0, 600, 1,800, 2,400] and the last, the end of the rhythm, is dropped.
            val onsets = if (offTime) beats.indices.map { if (it == 0) 0L else 80L + 1_700L * (it - 1) }
                else beats.runningFold(0L) { at, b -> at + 600L * b }.dropLast(1)
            val start = System.currentTimeMillis()
            for (at in onsets) {
                // Sleeps until each onset measured from start, clamped at zero when the previous
                // tap already ran late.
                Thread.sleep((start + at - System.currentTimeMillis()).coerceAtLeast(0))
                rule.onNodeWithText("🥁").performClick()
            }
            val stars = if (offTime) 1 else 3
            rule.onNodeWithText(if (offTime) "Good try! 🙂" else "Perfect! 🌟").assertExists()
            offTimeDone = offTimeDone || offTime
            total += stars
            rule.onNodeWithText("⭐ $total").assertExists()
            rule.onNodeWithText(if (round == 4) "Tap 👂 to finish" else "Tap 👂 for the next rhythm").assertExists()
        }
        rule.onNodeWithText("👂").performClick()
        // (total + 2) / 5 rounds the per-round average to the nearest whole star: one off-time
        // round gives 1 + 4 × 3 = 13, and 15 / 5 = 3.
        val average = (total + 2) / 5
        rule.onNodeWithText(headline(average)).assertExists()
        assertEquals(average, services.store.progress.rhythmBest)
    }

    /**
     * Tapping a warm-up goes straight to play, so the "Let's play!" intro must be absent;
     * finishing offers Next into the second warm-up.
     */
    @Test fun theWarmUpsListOpensOneStraightIntoPlayAndOffersTheNext() = runApp("games") {
        rule.onNodeWithText("Finger Warm-ups").performClick()
        WarmUps.all.forEach { (title, _, _) -> rule.onNodeWithText(title).assertExists() }
        rule.onNodeWithText("Thumb & Pointer").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        assertTrue("Let's play!" !in rule.screenTexts())
        // The third component of a warm-up holds its notes in groups; they are flattened and each
        // is tapped on the keyboard key.
        rule.playNotes(WarmUps.all[0].third.flatten())
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("🖐️ Five-Finger Walk").assertExists()
        assertEquals("Thumb & Pointer", services.store.progress.history.last().title)
    }

    /**
     * The metronome starts at 80; the tortoise preset sets 60, the slider's SetProgress action
     * sets 100, and "3 beats" sets the bar length.
     */
    @Test fun theMetronomeCountsBeatsFollowsPresetsSliderAndBarLength() = runApp("games") {
        rule.onNodeWithText("Metronome").performClick()
        rule.onNodeWithText("80 beats per minute").assertExists()
        rule.onNodeWithText("🐢").performClick()
        rule.onNodeWithText("60 beats per minute").assertExists()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        rule.onNodeWithText("100 beats per minute").assertExists()
        rule.onNodeWithText("3 beats").performClick()
        rule.onNodeWithText("Start").performClick()
        // At 100 bpm a beat lasts 600 ms, so each advance moves one beat and the count wraps from
        // 3 back to 1.
        for (beat in listOf("1", "2", "3", "1", "2")) {
            rule.onNodeWithText(beat).assertExists()
            rule.mainClock.advanceTimeBy(600)
        }
        rule.onNodeWithText("Stop").performClick()
        // After Stop the tempo number and title stay on screen.
        rule.onNodeWithText("100").assertExists()
        rule.onNodeWithText("⏱️ Metronome").assertExists()
    }
}
