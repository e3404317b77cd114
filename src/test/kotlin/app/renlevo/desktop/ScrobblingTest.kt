package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.NowPlayingRules
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.player.heldForTheRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Plays reported and scrobbled by the view model, against the test music server ($RENLEVO_TEST_SERVER, demo/demo). */
class ScrobblingTest {
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    private val config = ServerConfig(baseUrl = server, username = "demo", password = "demo")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add).also { it.start() }

    @AfterTest
    fun stop() {
        app.player.stopPlayback()
        scope.cancel()
    }

    private suspend fun waitFor(what: String, check: suspend () -> Boolean) =
        runCatching { withTimeout(20_000) { while (!check()) delay(100) } }.also { assertTrue(check(), what) }

    @Test
    fun continueHereListsOtherPlayersAndNotThisOne() = runBlocking {
        assertTrue(app.switchSession(config))
        val api = assertNotNull(app.subsonicApi())
        val (mine, theirs) = app.songs.value.take(2)
        app.playTracks(listOf(mine), 0)
        SubsonicApi(config, OkHttpClient(), clientName = "Kitchen").scrobble(theirs.id, submission = false)
        waitFor("the server lists this player's song") { api.fetchNowPlaying().any { it.track.id == mine.id } }
        val rows = NowPlayingRules.filterAndSort(api.fetchNowPlaying(), api.clientName, "demo")
        assertEquals(listOf(theirs.id), rows.map { it.track.id }.distinct())
    }
}
