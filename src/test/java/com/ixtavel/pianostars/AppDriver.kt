package com.ixtavel.pianostars

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The running app: its activity, and the shadow of its speech engine to read what was said. */
class RunningApp {
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity
    lateinit var tts: ShadowTextToSpeech
    val services: AppServices get() = activity.services
}

/**
 * Runs the real MainActivity with the launch extras it reads, as a launcher icon or a link would,
 * then closes it. Robolectric's TextToSpeech never reports ready by itself: it is reported ready
 * right after each onCreate, before the first screen is drawn.
 */
fun runApp(screen: String? = null, query: String? = null, block: RunningApp.() -> Unit) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val running = RunningApp()
    val created = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPostCreated(activity: Activity, state: Bundle?) {
            running.activity = activity as MainActivity
            running.tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
                .also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }
        }
        override fun onActivityCreated(activity: Activity, state: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
    app.registerActivityLifecycleCallbacks(created)
    val intent = Intent(app, MainActivity::class.java).putExtra("screen", screen).putExtra("query", query)
    try {
        ActivityScenario.launch<MainActivity>(intent).use { running.scenario = it; running.block() }
    } finally {
        app.unregisterActivityLifecycleCallbacks(created)
    }
}

/** Every text on the screen, in reading order. */
fun ComposeTestRule.screenTexts(): List<String> {
    fun walk(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::walk)
    return walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

/** A PNG of the activity's window. */
fun screenshot(activity: MainActivity, file: File) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
