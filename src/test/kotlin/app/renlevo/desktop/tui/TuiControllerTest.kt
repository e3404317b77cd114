package app.renlevo.desktop.tui

import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.desktop.AppController
import app.renlevo.desktop.player.heldForTheRun
import com.googlecode.lanterna.TerminalSize
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import com.googlecode.lanterna.screen.TerminalScreen
import com.googlecode.lanterna.terminal.virtual.DefaultVirtualTerminal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The terminal client on a virtual terminal, against the test music server ($RENLEVO_TEST_SERVER, demo/demo). */
class TuiControllerTest {
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    /** A virtual terminal whose key reading holds no lock, as a real terminal's does not: drawing goes on while the client waits for a key. */
    private val terminal = object : DefaultVirtualTerminal(TerminalSize(120, 40)) {
        private val keys = LinkedBlockingQueue<KeyStroke>()
        override fun addInput(keyStroke: KeyStroke) { keys.add(keyStroke) }
        override fun readInput(): KeyStroke = keys.take()
        override fun pollInput(): KeyStroke? = keys.poll()
    }

    private fun text() = (0 until 40).joinToString("\n") { y -> (0 until 120).joinToString("") { x -> terminal.getCharacter(x, y).characterString } }
    private fun type(text: String) = text.forEach { terminal.addInput(KeyStroke(it, false, false)) }
    private fun press(key: KeyType) = terminal.addInput(KeyStroke(key))
    private suspend fun waitFor(what: String, check: () -> Boolean) =
        withTimeout(20_000) { while (!check()) delay(100) }.also { assertTrue(check(), what) }

    @Test
    fun `a new user signs in, plays an album, searches the server and quits`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        // A new user: no server saved, setup never finished (other tests may have signed in from this home).
        app.serverConfigStore.deleteServerConfig()
        app.settingsStore.update { it.copy(setupWizardCompleted = false) }
        val screen = TerminalScreen(terminal).apply { startScreen() }
        val run = thread { TuiController(app, screen, Theme(Theme.ColorMode.MONO, asciiOnly = true), scope, false, null).run() }
        try {
            waitFor("the connect form") { "Connect to your Navidrome server" in text() }
            type(server); press(KeyType.Tab); press(KeyType.Tab); type("demo"); press(KeyType.Tab); type("demo"); press(KeyType.Enter)
            waitFor("signed in, the screens show") { app.serverConfig.value != null && "2 Albums" in text() }

            type("2")
            waitFor("the albums") { "Blue Triangle" in text() }
            press(KeyType.Enter)
            waitFor("the album plays") { app.player.state.value.currentTrack?.album == "Blue Triangle" }

            type("/tide")
            waitFor("the search of the last text typed") {
                app.searchResults.value?.albums?.let { it.isNotEmpty() && it.all { a -> "Tide" in a.name } } == true
            }
            press(KeyType.Escape); type("q")
            run.join(10_000)
            assertFalse(run.isAlive, "q quits")
        } finally {
            app.player.stopPlayback()
            scope.cancel()
        }
    }
}
