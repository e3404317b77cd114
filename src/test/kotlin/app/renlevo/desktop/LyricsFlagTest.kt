package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.Track
import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.desktop.scenes.createTrackItem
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
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** A song menu's Flag Lyrics puts the song in Library Doctor's flagged lyrics, for the signed-in account only. */
class LyricsFlagTest {
    @Test
    fun `Flag Lyrics lists the song under Library Doctor's Lyrics, and Unflag and Remove Flag take it out`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        val song = Track(id = "flag-test-song", title = "Undertow", artist = "The Sine Waves")
        try {
            app.followLyricsFlags()
            // Signed out, a song can't be flagged.
            assertNull(createTrackItem(song))
            app.serverConfigState.value = ServerConfig(baseUrl = "http://127.0.0.1:9", username = "flag-test-${System.nanoTime()}", password = "demo")
            val flag = withTimeout(5_000) { while (createTrackItem(song) == null) delay(20); createTrackItem(song)!! }
            assertEquals("Flag Lyrics", flag.label)
            flag.onClick()
            val flagged = app.libraryDoctor.catalogue.flags
            assertEquals(listOf("Undertow"), flagged.value.map { it.title })

            val unflag = assertNotNull(createTrackItem(song))
            assertEquals("Unflag Lyrics", unflag.label)
            unflag.onClick()
            assertTrue(flagged.value.isEmpty())

            createTrackItem(song)!!.onClick()
            app.libraryDoctor.catalogue.dismiss(song.id)
            assertTrue(flagged.value.isEmpty())
        } finally {
            app.serverConfigState.value = null
            scope.cancel()
        }
    }
}
