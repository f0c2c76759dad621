package com.ixtavel.pianostars

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the real MainActivity under Robolectric with the launch extras taken from
 * -Dscreen and -Dquery, prints the texts on the screen and saves a screenshot to -Dshot.
 * Not part of the test run: start.sh runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        runApp(System.getProperty("screen")?.ifEmpty { null }, System.getProperty("query")?.ifEmpty { null }) {
            rule.mainClock.advanceTimeBy(3_000)
            rule.waitForIdle()
            println("---- screen texts ----")
            rule.screenTexts().forEach(::println)
            val shot = File(System.getProperty("shot", "target/screen.png")).absoluteFile
            screenshot(activity, shot)
            println("---- screenshot: $shot ----")
        }
    }
}
