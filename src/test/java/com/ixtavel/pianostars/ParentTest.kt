/*
 * Covers the parent area: the gate, settings, stats and reset, and the update checker. The gate
 * needs a three-second hold on the lock and then the product of two digits. Settings and reset
 * tests compare services.store.progress against whole Progress values, so any field that changes
 * unexpectedly fails the equality. The update test starts a local server process with a chosen
 * build number, types its address into the screen's only text field, and inspects the intents the
 * app starts through Robolectric's shadow application; a second launch checks that the address was
 * remembered.
 */
package com.ixtavel.pianostars

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import com.ixtavel.pianostars.data.HistoryEntry
import com.ixtavel.pianostars.data.Progress
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Read through a getter so each use fetches the current test application.
     */
    private val application get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Stored progress with 2 + 1 = 3 lesson stars, one badge, two history entries and non-default
     * settings; the stats and reset tests check these values.
     */
    private val played = Progress(
        lessonStars = mapOf("l1" to 2, "l2" to 1), badges = setOf("first_lesson"),
        history = listOf(HistoryEntry(1_700_000_000_000, "lesson", "Hello Middle C", 2, 130), HistoryEntry(1_700_000_100_000, "lesson", "Finger Numbers", 1, 70)),
        voiceOn = false, showLetters = false, micSensitivity = 2,
    )

    /**
     * Scrolls first, since the parent screen scrolls and the target may sit off screen.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun theGateWantsAThreeSecondHoldAndTheRightAnswerThenBackGoesHome() = runApp {
        rule.onNodeWithText("Grown-ups").performClick()
        // The press is held 3,200 ms on the test clock, past the three seconds, before being
        // released.
        rule.onNodeWithText("🔒").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(3_200)
        rule.onRoot().performTouchInput { up() }
        // Each factor is one digit; firstNotNullOf throws if no on-screen text holds the question.
        val question = rule.screenTexts().firstNotNullOf { Regex("What is (\\d) × (\\d) \\?").find(it) }
        val answer = question.groupValues[1].toInt() * question.groupValues[2].toInt()
        // Taps the first numeric text that is not the answer to see the rejection: for "What is 3
        // × 4 ?" any shown number other than 12.
        rule.screenTexts().first { it.toIntOrNull()?.let { n -> n != answer } == true }.let { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Not quite — try again").assertExists()
        rule.onNodeWithText("$answer").performClick()
        rule.onNodeWithText("👪 Parent Corner").assertExists()
        // Back from the parent corner lands on home, not on the gate.
        pressBack()
        rule.onNodeWithText("Ready to play,").assertExists()
    }

    @Test fun settingsSilenceTheVoiceHideLettersAndSetTheMicFloor() {
        // Permission is granted before launch so the screen reports the microphone as allowed.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        runApp("parent") {
            rule.onNodeWithText("Microphone: allowed ✅").performScrollTo()
            // Switch order matters: the first is the voice and the second the letters; both start
            // on, so one tap each turns them off.
            val switches = rule.onAllNodes(isToggleable())
            switches[0].performClick()
            switches[1].performClick()
            tap("Noisy room")
            // Equality with an otherwise default Progress shows nothing else changed; "Noisy room"
            // is sensitivity 0.
            assertEquals(Progress(voiceOn = false, showLetters = false, micSensitivity = 0), services.store.progress)
            pressBack()
            rule.onNodeWithText("Lesson Map").performClick()
            rule.waitForIdle()
            // With the voice off the map's spoken line must not be said.
            assertFalse("Your lesson map!" in tts.spokenTextList)
            pressBack()
            rule.onNodeWithText("Next: Hello Middle C").performClick()
            rule.onNodeWithText("Let's play!").performClick()
            assertTrue("⌂" in rule.screenTexts())
            // "⌂" shows the lesson is up, and no key may show the letter D.
            assertFalse("the keys' letter coins are hidden", "D" in rule.screenTexts())
            assertTrue(services.mic.isRunning)
            // The noisy-room setting must reach the pitch tracker as a 0.02 RMS floor.
            assertEquals(0.02f, services.mic.tracker.minRms)
        }
    }

    @Test fun statsFollowProgressAllowAsksForTheMicAndResetAsksFirstAndKeepsSettings() {
        storeProgress(played)
        runApp("parent") {
            // Texts such as "3" can appear more than once, so the first match is checked.
            for (text in listOf("3", "2/14", "3", "Hello Middle C", "Finger Numbers", "🏠 1. Hello Middle C")) rule.onAllNodesWithText(text)[0].assertExists()
            tap("Allow microphone")
            // Allow must request exactly RECORD_AUDIO and nothing else.
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            tap("Reset all progress")
            rule.onNodeWithText("Reset everything?").assertExists()
            rule.onNodeWithText("Cancel").performClick()
            // Cancel must leave every field of the stored progress as it was.
            assertEquals(played, services.store.progress)
            tap("Reset all progress")
            rule.onNodeWithText("Reset (stars & lessons)").performClick()
            // Reset clears stars, badges and history but keeps played's three settings.
            assertEquals(Progress(voiceOn = false, showLetters = false, micSensitivity = 2), services.store.progress)
            rule.onNodeWithText("Nothing yet — start with Lesson 1!").assertExists()
        }
    }

    /** Starts the stand-in update server of stubs/ on a free port and returns its address. */
    private fun <T> updateServer(build: Int, block: (String) -> T): T {
        // Port 0 lets the system pick a free port; the first line of the process output is taken
        // as the address handed to block, and destroy in finally ends the process even when block
        // throws.
        val server = ProcessBuilder("python3", "stubs/update-server.py", "--port", "0", "--build", "$build").start()
        try { return block(server.inputStream.bufferedReader().readLine()) } finally { server.destroy() }
    }

    /**
     * Replaces the only text field with the address and waits up to ten seconds of real time for a
     * text starting with expect, since the check does not run on the test clock.
     */
    private fun check(address: String, expect: String) {
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(address)
        tap("Check for updates")
        rule.waitUntil(10_000) { rule.screenTexts().any { it.startsWith(expect) } }
    }

    @Test fun updatesCheckTheAddressDownloadInstallAndRememberIt() {
        val address = updateServer(6) { url ->
            runApp("parent") {
                // A malformed address is rejected before any request is made.
                check("htp:/oops", "That address doesn't look right.")
                check(url, "Update available: version 1.5 🎉")
                tap("Download & install")
                // Without the install permission, Download & install sends the user to the
                // unknown-apps settings page for this package.
                rule.waitUntil(10_000) { rule.screenTexts().any { it.startsWith("Allow \"Install unknown apps\"") } }
                val settings = shadowOf(application).nextStartedActivity
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
                assertEquals("package:com.ixtavel.pianostars", settings.dataString)
                // The download is cached under cacheDir/updates, named by build number, and must
                // be larger than 100,000 bytes.
                assertTrue(File(application.cacheDir, "updates/piano-stars-6.apk").length() > 100_000)

                // Once installs are allowed, Install starts a view intent on a content URI with a
                // read grant, typed as an Android package.
                shadowOf(application.packageManager).setCanRequestPackageInstalls(true)
                tap("Install")
                val install = shadowOf(application).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, install.action)
                assertEquals("application/vnd.android.package-archive", install.type)
                assertEquals("content", install.data!!.scheme)
                assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
                // Reading the URI through the content resolver shows the app itself serves the
                // downloaded file.
                application.contentResolver.openInputStream(install.data!!)!!.use { assertTrue(it.readBytes().size > 100_000) }

                tap("Open in browser")
                assertEquals("$url/app/piano-stars-6.apk", shadowOf(application).nextStartedActivity.dataString)
            }
            // The address is returned so the second launch can check it was saved.
            url
        }
        runApp("parent") {
            // A fresh launch must fill the field with the saved address; a build 5 server then
            // reports no update.
            assertEquals(address, rule.onNode(hasSetTextAction()).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text)
            updateServer(5) { url -> check(url, "You're up to date ✅ (newest is 1.5)") }
        }
    }
}
