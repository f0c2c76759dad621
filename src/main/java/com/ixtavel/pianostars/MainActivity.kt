/*
 * Builds the shared services once per activity creation, picks a start screen from the launch
 * intent, and shows whichever Screen is on top of a Nav stack. Audio and speech follow the
 * activity lifecycle: the synth starts in onStart, and the mic, synth and speech stop in onStop.
 * Screens reach the services through LocalApp, which wraps all routed content. Permission results
 * write into the same Compose state objects that the services expose.
 */
package com.ixtavel.pianostars

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.ixtavel.pianostars.audio.MicListener
import com.ixtavel.pianostars.audio.Speaker
import com.ixtavel.pianostars.audio.Synth
import com.ixtavel.pianostars.data.ProgressStore
import com.ixtavel.pianostars.ui.PS
import com.ixtavel.pianostars.ui.PianoStarsTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.ixtavel.pianostars.ui.GamesScreen
import com.ixtavel.pianostars.ui.HomeScreen
import com.ixtavel.pianostars.ui.LessonMapScreen
import com.ixtavel.pianostars.ui.LessonScreen
import com.ixtavel.pianostars.ui.MetronomeScreen
import com.ixtavel.pianostars.ui.NoteGameScreen
import com.ixtavel.pianostars.ui.ParentGateScreen
import com.ixtavel.pianostars.ui.ParentScreen
import com.ixtavel.pianostars.ui.PickSongScreen
import com.ixtavel.pianostars.ui.RhythmScreen
import com.ixtavel.pianostars.ui.SongScreen
import com.ixtavel.pianostars.ui.StickersScreen
import com.ixtavel.pianostars.ui.WarmUpScreen
import com.ixtavel.pianostars.ui.WarmUpsScreen

class MainActivity : ComponentActivity() {
    /**
     * Assigned only in onCreate, and the lifecycle methods below read it, so touching it before
     * onCreate throws. A recreated activity builds a fresh AppServices, so per-instance flags such
     * as greeted start over.
     */
    lateinit var services: AppServices
        private set

    // Mic permission state is held in plain Compose state so UI reacts instantly.
    private val micGranted = mutableStateOf(false)
    private val micAsked = mutableStateOf(false)
    /**
     * Registered at field initialisation because registerForActivityResult must be called before
     * the activity starts. The callback also marks the mic as asked, so the UI can tell a refusal
     * apart from never having asked.
     */
    private val permLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        micGranted.value = granted
        micAsked.value = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeds the state from the current permission, so an earlier grant counts without showing
        // a prompt.
        micGranted.value = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        // The micGranted and micAsked objects are passed in as the same instances the launcher
        // callback writes to, so any screen reading them through services sees each result.
        services = AppServices(
            store = ProgressStore(this),
            synth = Synth(),
            mic = MicListener(),
            speaker = Speaker(this),
            micGranted = micGranted,
            micAsked = micAsked,
            requestMic = { permLauncher.launch(Manifest.permission.RECORD_AUDIO) }
        )

        // Optional start screen passed in the launch intent.
        val start: Screen = when (intent?.getStringExtra("screen")) {
            "parent" -> Screen.Parent
            "map" -> Screen.Map
            "lesson" -> Screen.Lesson("l4")
            "song" -> Screen.PickSong
            "songview" -> Screen.Song("twinkle")
            "stickers" -> Screen.Stickers
            "games" -> Screen.Games
            else -> Screen.Home
        }

        setContent {
            PianoStarsTheme {
                // The local is static and its default throws "no app", so only composables inside
                // this provider may read LocalApp.
                CompositionLocalProvider(LocalApp provides services) {
                    // Home is always at the bottom of the stack; a requested
                    // start screen is pushed on top of it.
                    val nav = remember {
                        // remember keeps the stack across recompositions only. For example, a
                        // launch with the "map" extra builds the stack [Home, Map], and back then
                        // returns to Home.
                        Nav(Screen.Home).also {
                            if (start != Screen.Home) it.go(start)
                        }
                    }
                    // System back walks back through screens; on Home the
                    // handler is disabled so the OS handles back.
                    BackHandler(enabled = nav.stack.size > 1) { nav.back() }
                    // Each change to nav.current fades the new screen in while it scales up from
                    // 96%. The "query" extra is read again for every screen shown, but only
                    // PickSong uses it.
                    AnimatedContent(
                        targetState = nav.current,
                        modifier = Modifier
                            .fillMaxSize()
                            .background(PS.bg)
                            .safeDrawingPadding(),
                        transitionSpec = {
                            fadeIn() + scaleIn(initialScale = .96f) togetherWith fadeOut()
                        },
                        label = "nav"
                    ) { screen -> Route(screen, nav, intent?.getStringExtra("query")) }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with synth.stop in onStop, so the synth runs only while the activity is visible.
        services.synth.start()
    }

    override fun onStop() {
        super.onStop()
        // Nothing in this file starts the mic; it is only stopped here when the activity leaves
        // the screen.
        services.mic.stop()
        services.synth.stop()
        services.speaker?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // onStop only cuts the current speech so the speaker can be reused after a restart; it is
        // shut down only when the activity is destroyed.
        services.speaker?.shutdown()
    }
}

/** Provides app-wide services via CompositionLocal. */
val LocalApp: ProvidableCompositionLocal<AppServices> = staticCompositionLocalOf<AppServices> { error("no app") }

/**
 * Maps each Screen to its composable. Screens that carry data pass their id or index through, and
 * initialQuery reaches only PickSongScreen.
 */
@Composable
fun Route(screen: Screen, nav: Nav, initialQuery: String?) {
    when (screen) {
        Screen.Home      -> HomeScreen(nav)
        Screen.Map       -> LessonMapScreen(nav)
        is Screen.Lesson -> LessonScreen(screen.id, nav)
        Screen.PickSong  -> PickSongScreen(nav, initialQuery)
        is Screen.Song   -> SongScreen(screen.id, nav)
        Screen.Games     -> GamesScreen(nav)
        Screen.NoteGame  -> NoteGameScreen(nav)
        Screen.Rhythm    -> RhythmScreen(nav)
        Screen.WarmUps       -> WarmUpsScreen(nav)
        is Screen.WarmUp     -> WarmUpScreen(screen.index, nav)
        Screen.Metronome     -> MetronomeScreen(nav)
        Screen.Stickers      -> StickersScreen(nav)
        Screen.ParentGate -> ParentGateScreen(nav)
        Screen.Parent     -> ParentScreen(nav)
    }
}
