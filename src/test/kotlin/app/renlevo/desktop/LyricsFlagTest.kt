/*
 * Two tests of Library Doctor's lyrics flags. The first follows one song through flag, unflag and
 * dismiss using only the song menu item and the catalogue, without signing in through
 * switchSession. The second signs in, serves an LRCLIB answer from an in-process HTTP server,
 * builds a music folder holding the song at the path the server reports, and runs the write flow
 * until its sheet reaches Finished. Each test makes its own AppController on a fresh scope and
 * cancels it in finally.
 */
package app.renlevo.desktop

import app.renlevo.android.model.LyricsFlag
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.Track
import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LyricsFixTexts
import app.renlevo.desktop.scenes.flagLyricsMenuItem
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Library Doctor's flagged lyrics: a song menu's Flag Lyrics lists the song for the signed-in account, Find Again writes LRCLIB's lyrics beside it. */
class LyricsFlagTest {
    @Test
    fun `Flag Lyrics lists the song under Library Doctor's Lyrics, and Unflag and Remove Flag take it out`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        val song = Track(id = "flag-test-song", title = "Undertow", artist = "The Sine Waves")
        try {
            // Called before any server config is set; the menu item is null until a config
            // appears.
            app.followLyricsFlags()
            // Signed out, a song can't be flagged.
            assertNull(flagLyricsMenuItem(song))
            // A username made unique with nanoTime, so flags kept from earlier runs under another
            // name cannot appear here.
            app.serverConfigState.value = ServerConfig(baseUrl = "http://127.0.0.1:9", username = "flag-test-${System.nanoTime()}", password = "demo")
            // The item turns up asynchronously after the config changes, so it is polled every 20
            // ms for up to 5 s.
            val flag = withTimeout(5_000) { while (flagLyricsMenuItem(song) == null) delay(20); flagLyricsMenuItem(song)!! }
            assertEquals("Flag Lyrics", flag.label)
            flag.onClick()
            // Read right after each click below, so flagging and unflagging update this state
            // without any wait.
            val flagged = app.libraryDoctor.catalogue.flags
            assertEquals(listOf("Undertow"), flagged.value.map { it.title })

            // The same menu item now offers to unflag, since the song is listed.
            val unflag = assertNotNull(flagLyricsMenuItem(song))
            assertEquals("Unflag Lyrics", unflag.label)
            unflag.onClick()
            assertTrue(flagged.value.isEmpty())

            // Flags the song again, then takes it out through the catalogue's dismiss instead of
            // the menu.
            flagLyricsMenuItem(song)!!.onClick()
            app.libraryDoctor.catalogue.dismiss(song.id)
            assertTrue(flagged.value.isEmpty())
        } finally {
            // Clears the config set above before the scope is cancelled.
            app.serverConfigState.value = null
            scope.cancel()
        }
    }

    @Test
    fun `Find Again reviews LRCLIB's lyrics of a flagged song as the lrc file beside it, and Write writes it there`() = runBlocking {
        val lrcLib = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        lrcLib.createContext("/api/get") { ex ->
            val body = """{"id":1,"trackName":"Undertow","artistName":"The Sine Waves","albumName":"Low Tide","duration":9.0,
                |"plainLyrics":"Pulled under slowly","syncedLyrics":"[00:00.50]Pulled under slowly"}""".trimMargin().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        lrcLib.start()
        // The app finds LRCLIB through this property, set before the controller is made.
        System.setProperty("renlevo.lrcLib", "http://127.0.0.1:${lrcLib.address.port}")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        try {
            val config = ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")
            assertTrue(app.switchSession(config))
            // The Library Doctor gets the same account the session signed in with.
            val doctor = app.libraryDoctor.also { it.setConfig(config) }
            // The music folder holds the song where the server says it lies.
            val root = createTempDirectory("doctor-lyrics")
            val undertow = app.songs.value.first { it.title == "Undertow" }
            // The song's path as the server reports it, resolved under the temp root;
            // assertNotNull fails if the server gives no path.
            val song = root.resolve(assertNotNull(undertow.path))
            Files.createDirectories(song.parent)
            // A 16-byte file, so the song exists in the folder at that path.
            Files.write(song, ByteArray(16))
            doctor.store.setRoot(root)

            // verify looks the flag up against the store; if it gives null, the message prints
            // every status the catalogue recorded.
            val match = assertNotNull(doctor.catalogue.verify(LyricsFlag(undertow.id, undertow.title, "The Sine Waves", "Low Tide"), doctor.store), "${doctor.catalogue.statuses.value}")
            // The review sheet opens with the match's write steps before the action runs with a
            // source made by the doctor.
            doctor.writeGate.showTrackFix(match, LyricsFixTexts.writeSteps(match))
            doctor.applyAction(assertNotNull(doctor.createSource()))
            // Waits up to 30 s for the first sheet state whose phase is Finished.
            val done = withTimeout(30_000) { doctor.writeGate.sheet.first { it.phase == LibraryDoctorController.Phase.Finished } }
            // Exactly one file written; the rows are printed if not.
            assertEquals(1, done.summary?.written, "${done.rows}")
            // The lrc file lands in the song's folder and holds the syncedLyrics text from the
            // answer, not plainLyrics.
            assertEquals("[00:00.50]Pulled under slowly", Files.readString(song.resolveSibling("02 - Undertow.lrc")).trim())
        } finally {
            scope.cancel()
            lrcLib.stop(0)
            System.clearProperty("renlevo.lrcLib")
        }
    }
}
