/*
 * Checks that lyrics for a song the music server has none for are fetched from LRCLIB only while
 * lrcLibEnabled is on. An in-process HTTP server answers LRCLIB's /api/get path, and the
 * renlevo.lrcLib system property points the app at it. The test turns the setting off and fetches,
 * then turns it on, clears the caches and fetches again, recording every query the server gets.
 * The finally block restores the setting, stops playback, cancels the scope and clears the
 * property.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.android.model.ServerConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Lyrics of a song the test music server has none for come from LRCLIB only while its setting is on. */
class LrcLibLyricsTest {
    @Test
    fun lrcLibAnswersBesideTheServerOnlyWhenItsSettingIsOn() = runBlocking {
        // Each query string the HTTP server receives, in order; staying empty proves LRCLIB was
        // never asked.
        val asked = mutableListOf<String>()
        // Port 0 lets the system pick a free port, read back from lrcLib.address below.
        val lrcLib = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        lrcLib.createContext("/api/get") { ex ->
            asked += ex.requestURI.query
            val body = """{"id":1,"trackName":"Undertow","artistName":"The Sine Waves","plainLyrics":"Pulled under slowly",
                |"syncedLyrics":"[00:00.50]Pulled under slowly\n[00:04.00]The current knows the way"}""".trimMargin().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        lrcLib.start()
        // The app finds LRCLIB through this property; it is set before the controller below is
        // made.
        System.setProperty("renlevo.lrcLib", "http://127.0.0.1:${lrcLib.address.port}")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        // Kept so the finally block puts the setting back as it was.
        val was = app.settingsStore.state.value.lrcLibEnabled
        try {
            val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
            assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
            val undertow = app.songs.value.first { it.title == "Undertow" }
            app.settingsStore.update { it.copy(lrcLibEnabled = false) }
            assertTrue(app.fetchLyrics(undertow).lines.isEmpty())
            assertTrue(asked.isEmpty())

            app.settingsStore.update { it.copy(lrcLibEnabled = true) }
            // Clears what the first fetch left cached, so the second fetch asks again instead of
            // reusing the empty answer.
            app.lyricsRepository.clearCaches()
            assertEquals(listOf("Pulled under slowly", "The current knows the way"), app.fetchLyrics(undertow).lines.map { it.text })
            // single() also fails if LRCLIB was asked more than once, so this proves one request,
            // carrying the song's title.
            assertTrue(asked.single().contains("track_name=Undertow"))
        } finally {
            app.settingsStore.update { it.copy(lrcLibEnabled = was) }
            app.player.stopPlayback()
            scope.cancel()
            lrcLib.stop(0)
            System.clearProperty("renlevo.lrcLib")
        }
    }
}
