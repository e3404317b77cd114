/*
 * Checks the Audio Path rows and popover against a live AppController that is held for the whole
 * run. One test plays a server song and reads the rows as speed and direct playback change; the
 * other renders the popover in a low window and measures it. After each test, direct playback,
 * speed and playback are reset before the scope is cancelled.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.unit.IntSize
import app.renlevo.android.model.AudioCodec
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.android.model.PlaybackSpeedSetting
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.AppController
import app.renlevo.desktop.player.heldForTheRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The Audio Path describes what the player does with the song it plays from the test music server. */
class AudioPathPanelTest {
    /**
     * The server comes from RENLEVO_TEST_SERVER when set, else a local default.
     */
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    @AfterTest
    fun stop() {
        app.badgeStateHolder.setDirectPlayback(false)
        app.player.applySpeedSetting(PlaybackSpeedSetting())
        app.player.stopPlayback()
        Thread.sleep(500)
        scope.cancel()
    }

    /**
     * Polls every 50 ms for up to 15 s; withTimeout throws when time runs out, and the final
     * assert names what was awaited.
     */
    private suspend fun waitFor(what: String, check: () -> Boolean) =
        withTimeout(15_000) { while (!check()) delay(50) }.also { assertTrue(check(), what) }

    /**
     * Each call rebuilds the rows from the badge holder's current inputs, failing when there are
     * none, so the rows show the state at the moment of asking.
     */
    private fun rows() = AudioCodec(assertNotNull(app.badgeStateHolder.inputs())).pathItems.map(AudioInfoFormatter::describeEffect)

    @Test
    fun thePathFollowsThePlayingSongTheSpeedAndDirectPlayback() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // A track with a suffix is needed because the Source detail must start with the codec
        // label made from it.
        val track = app.songs.value.first { it.suffix != null }
        app.playTracks(listOf(track))
        waitFor("the song plays") { app.player.state.value.isPlaying }

        val source = rows().first()
        assertEquals("Original Stream", source.value)
        assertTrue(source.detail.orEmpty().startsWith(AudioCodec.codecLabel(track.suffix!!)), "the file's format: $source")
        assertEquals(listOf("Source", "Engine", "Volume Leveling", "Equalizer", "Limiter", "Crossfade", "Output"), rows().map { it.title })

        app.player.applySpeedSetting(PlaybackSpeedSetting(1.25))
        // With a speed set, index 5 reads Speed at 1.25×, where the list above had Crossfade.
        assertEquals("Speed" to "1.25×", rows()[5].let { it.title to it.value })

        app.badgeStateHolder.setDirectPlayback(true)
        waitFor("the setting is kept") { app.settingsStore.state.value.playback.directPlayback }
        // Direct playback turns off rows 2 and 3, Volume Leveling and Equalizer.
        assertEquals("Off (Direct Playback)", rows()[2].value)
        assertEquals("Off (Direct Playback)", rows()[3].value)
    }

    @Test
    fun thePopoverIsNoTallerThanALowWindow() {
        val low = object : WindowInfo {
            override val isWindowFocused = true
            override val containerSize = IntSize(1100, 300)
        }
        // The scene is taller than the window it reports, so only the popover's own limit keeps it within 300.
        val scene = ImageComposeScene(1100, 800) {
            RenleVoDesktopTheme { CompositionLocalProvider(LocalWindowInfo provides low) { AudioPathPopover(app.badgeStateHolder) {} } }
        }
        try {
            scene.render()
            // maxOf throws when no scrollable node exists, and the lower bound of 1 rules out a
            // popover drawn with no height.
            val tallest = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
                .filter { SemanticsProperties.VerticalScrollAxisRange in it.config }.maxOf { it.boundsInWindow.height }
            assertTrue(tallest in 1f..300f, "the popover is $tallest px high in a window 300 px high")
        } finally {
            scene.close()
        }
    }
}
