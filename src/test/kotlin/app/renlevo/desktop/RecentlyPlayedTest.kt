package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmScrobble
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.player.heldForTheRun
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/** Recently Played's Tracks tab: a click on a scrobble plays the library's song of that title, found by artist and title. */
class RecentlyPlayedTest {
    @Test
    fun aScrobbleClickedPlaysTheLibrarysSong() = runBlocking<Unit> {
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("recent-home").toString())
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        enrichAndPlayTrack(this, app, LastFmScrobble("undertow", "The Sine Waves", "Low Tide", 0, null), app.player)
        assertEquals(listOf("Undertow"), app.player.state.value.queue.map { it.title })
        // A scrobble the library has no song for plays nothing.
        enrichAndPlayTrack(this, app, LastFmScrobble("Elsewhere", "Nobody", null, 0, null), app.player)
        assertEquals(listOf("Undertow"), app.player.state.value.queue.map { it.title })
    }
}
