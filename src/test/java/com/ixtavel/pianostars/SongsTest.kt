/*
 * Robolectric Compose tests that drive the song picker end to end: typing queries, checking the
 * spoken reply and the result cards, opening practice screens, and playing a whole song. Every
 * body runs inside runApp, whose string arguments pick the starting screen and, in one test, a
 * query. The search and section helpers share the rule field to type into the screen and read its
 * texts.
 */
package com.ixtavel.pianostars

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.pressBack
import com.ixtavel.pianostars.data.Progress
import com.ixtavel.pianostars.music.SongLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SongsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Category labels are counted on screen to tell how many song entries a card shows.
     */
    private val categories = SongLibrary.getCategories()

    private fun RunningApp.search(query: String) {
        // onNode needs exactly one matching node, so this step fails if the screen holds more than
        // one text field.
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        rule.onNodeWithText("Find 🔎").performClick()
    }

    /** The texts of the results card, from its heading up to the next heading. */
    private fun section(from: String, to: String) = rule.screenTexts().let { it.subList(it.indexOf(from), it.indexOf(to)) }

    @Test fun pickASongFindsByTitleAliasAccentOrSlipAndOffersClosestSongsOtherwise() {
        // Twinkle is stored with 2 stars beforehand, so its result card must show exactly two ⭐
        // texts.
        storeProgress(Progress(songStars = mapOf("twinkle" to 2)))
        runApp("song") {
            search("twinkel")
            assertEquals("Found it! Twinkle Twinkle Little Star", tts.lastSpokenText)
            assertEquals(2, section("🔎 Results for \"twinkel\"", "Practice 🎹").count { it == "⭐" })
            // A found song is followed by three suggestions, counted through their category
            // labels, while a miss lists four closest songs.
            assertEquals(3, section("More songs to try", "All songs").count { it in categories })

            search("Frère Jacques!")
            assertEquals("Found it! Are You Sleeping (Frère Jacques)", tts.lastSpokenText)

            search("greensleeves")
            assertEquals("Hmm, I don't know that one yet. Try one of these!", tts.lastSpokenText)
            rule.onNodeWithText("Try another one 💕").assertExists()
            assertEquals(4, section("Closest songs", "All songs").count { it in categories })

            search("old mcdonald")
            // Practice opens the song's own screen, and back returns to the picker. The 🎲 button
            // must then show some song's emoji and title.
            rule.onNodeWithText("Practice 🎹").performClick()
            rule.onNodeWithText("🐮 Old MacDonald Had a Farm").assertExists()
            pressBack()
            rule.onNodeWithText("🎲").performClick()
            assertTrue(rule.screenTexts().any { t -> SongLibrary.songs.any { t == "${it.emoji} ${it.title}" } })
        }
    }

    /**
     * Passing "mary" as the second runApp argument puts results on screen before any typing.
     */
    @Test fun aQueryAtLaunchShowsResultsAtOnceAndEverySongOpensItsPracticeScreen() = runApp("song", "mary") {
        rule.onNodeWithText("🔎 Results for \"mary\"").assertExists()
        rule.onNodeWithText("Practice 🎹").assertExists()
        for (song in SongLibrary.songs) {
            // Each title is scrolled into view before it is clicked, and pressBack returns to the
            // list for the next song.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(song.title))
            rule.onNodeWithText(song.title).performClick()
            rule.onNodeWithText("${song.emoji} ${song.title}").assertExists()
            pressBack()
        }
    }

    @Test fun playingTwinkleThroughSavesItsSongStars() = runApp("songview") {
        rule.onNodeWithText("Let's play!").performClick()
        // Playing every note of Twinkle must bring up the First Song sticker and store between 1
        // and 3 stars.
        rule.playNotes(SongLibrary.byId("twinkle")!!.allNotes)
        rule.onNodeWithText("First Song").assertExists()
        assertTrue(services.store.progress.songStars.getValue("twinkle") in 1..3)
    }
}
