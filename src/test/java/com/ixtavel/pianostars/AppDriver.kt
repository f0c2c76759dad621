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
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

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

/** Taps the node reading [text] that sits lowest on the screen (leftmost first): for a letter, the keyboard's key. */
fun ComposeTestRule.tapLowest(text: String) = tapWhere(text) { nodes -> nodes.indices.maxWith(compareBy({ nodes[it].boundsInRoot.top }, { -nodes[it].boundsInRoot.left })) }

/** Taps the node reading [text] that sits highest on the screen. */
fun ComposeTestRule.tapHighest(text: String) = tapWhere(text) { nodes -> nodes.indices.minBy { nodes[it].boundsInRoot.top } }

private fun ComposeTestRule.tapWhere(text: String, pick: (List<SemanticsNode>) -> Int) {
    val found = onAllNodesWithText(text, useUnmergedTree = true)
    found[pick(found.fetchSemanticsNodes())].performClick()
}

/** A piano-like tone (a few decaying partials) after a short silence for each note, as a microphone would hear them played. */
class PianoTones(midis: List<Int>) : ShadowAudioRecord.AudioRecordSource {
    private val rate = 44100
    private val pcm = midis.flatMap { midi ->
        val f = 440.0 * 2.0.pow((midi - 69) / 12.0)
        List(rate / 5) { 0.toShort() } + List(rate * 2 / 5) { i ->
            val t = i.toDouble() / rate
            val s = (1..3).sumOf { h -> sin(2 * PI * f * h * t) / (h * h) }
            (s * exp(-t * 3) * 9000).toInt().toShort()
        }
    }
    private var at = 0

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (at < pcm.size) pcm[at++] else 0
        return sizeInShorts
    }
}

/** Saves [progress] as the app's stored progress, as an earlier run would have left it. */
fun storeProgress(progress: com.ixtavel.pianostars.data.Progress) =
    ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("piano_stars", 0).edit()
        .putString("progress", com.ixtavel.pianostars.data.ProgressStore.toJson(progress).toString()).commit()

/** Taps the key of each note in turn. */
fun ComposeTestRule.playNotes(notes: List<com.ixtavel.pianostars.music.MusicNote>) =
    notes.forEach { tapLowest(com.ixtavel.pianostars.music.Notes.name(it.midi)) }
