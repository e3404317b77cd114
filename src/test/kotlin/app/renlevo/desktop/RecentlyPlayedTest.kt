/*
 * Renders the Recently Played page off-screen in an ImageComposeScene and checks it against the
 * music server. The first test scrobbles a song from an album other than the current leader, then
 * renders and polls until that album leads the recent list. The second points the program's
 * Last.fm client at a local HTTP server that answers user.getRecentTracks with one track. It opens
 * the Tracks tab by clicking text found in the semantics tree, clicks the scrobble, and checks the
 * library song that gets queued. A scrobble with no library match then leaves the queue as it was.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmScrobble
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ImageComposeScene
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.ServerConfig
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.desktop.data.EnrichmentAccounts
import app.renlevo.desktop.player.heldForTheRun
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Recently Played: its albums as the page opens, and, with Last.fm linked, its Tracks tab of the account's scrobbles, where a click on one plays the library's song of that title, found by artist and title. */
class RecentlyPlayedTest {
    @Test
    fun theAlbumPlayedLastLeadsThePageWhenItOpens() = runBlocking<Unit> {
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        // The albums played last as the sign-in loaded them; then a song of another album is played to its end.
        app.refreshAlbums()
        // The leading recent album before the scrobble, or null when none is listed.
        val before = app.albumsBySort.value[AlbumSortType.RECENT].orEmpty().firstOrNull()?.id
        // Picks a song from any other album, so a change of leader can only come from this
        // scrobble.
        val song = app.songs.value.first { it.albumId != null && it.albumId != before }
        app.currentApi!!.scrobble(song.id)
        // The scene is rendered on each poll, which runs the composition's effects as the page
        // would on screen.
        val scene = ImageComposeScene(1200, 900) { RenleVoDesktopTheme { LibrarySceneContent(app, NavDestination.RECENTLY_PLAYED, mutableStateListOf()) } }
        try {
            // Up to 200 polls, 50 ms apart, about 10 seconds; return@runBlocking ends the test as
            // soon as the song's album leads.
            repeat(200) { scene.render(); if (app.albumsBySort.value[AlbumSortType.RECENT]?.firstOrNull()?.id == song.albumId) return@runBlocking; Thread.sleep(50) }
            // Reached only when no poll saw the expected leader, and names the album that leads
            // instead.
            fail("the page leads with ${app.albumsBySort.value[AlbumSortType.RECENT]?.firstOrNull()?.name}, not ${song.album}")
        } finally {
            scene.close()
        }
    }

    @Test
    fun theTracksTabListsTheLastFmScrobblesAndOneClickedPlaysTheLibrarysSong() = runBlocking<Unit> {
        // Last.fm's recent tracks of the account, as the page reads them through the program's own client.
        val lastFm = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The context "/" takes every path; only the query decides the answer.
            createContext("/") { ex ->
                val body = (if ("user.getRecentTracks" in ex.requestURI.query.orEmpty()) """{"recenttracks":{"track":[{"name":"undertow",
                    "artist":{"#text":"The Sine Waves"},"album":{"#text":"Low Tide"},"date":{"uts":"1714644000"}}]}}""" else "{}").toByteArray()
                // The declared length must equal the byte count, or the exchange will not send the
                // body as given.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // The home directory is pointed at a fresh temporary one before the controller is built.
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("recent-home").toString())
        // These properties point the program's Last.fm client at the local server and give it a
        // key and secret; they are set before the controller is built.
        mapOf("renlevo.lastFm" to "http://127.0.0.1:${lastFm.address.port}/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S")
            .forEach { (k, v) -> System.setProperty(k, v) }
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        // Naming a Last.fm user is what links the account, so the page offers its Tracks tab.
        app.enrichmentAccounts.value = EnrichmentAccounts(lastFmUsername = "alice")
        val scene = ImageComposeScene(1200, 900) { RenleVoDesktopTheme { LibrarySceneContent(app, NavDestination.RECENTLY_PLAYED, mutableStateListOf()) } }
        try {
            // Finds a node whose text equals label exactly, rendering and waiting 50 ms between
            // tries for up to 10 seconds, then presses and releases at its centre.
            suspend fun press(label: String) {
                val at = withTimeout(10_000) {
                    var node: androidx.compose.ui.geometry.Offset? = null
                    // getAllSemanticsNodes(true) reads the merged tree of every semantics owner,
                    // so text merged into a clickable row is found on that row.
                    while (node == null) { scene.render(); delay(50); node = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                        .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }?.boundsInRoot?.center }
                    // The loop exits only when a node was found, so the non-null assertion cannot
                    // fail here.
                    node!!
                }
                scene.sendPointerEvent(PointerEventType.Press, at)
                scene.sendPointerEvent(PointerEventType.Release, at)
            }
            // The Tracks tab has to be opened first; the scrobble row only shows there.
            press("Tracks")
            press("undertow")
            withTimeout(10_000) { while (app.player.state.value.queue.isEmpty()) delay(50) }
            // The scrobble reads "undertow" and the queued song "Undertow", so the match ignores
            // case.
            assertEquals(listOf("Undertow"), app.player.state.value.queue.map { it.title })
        } finally {
            scene.close()
            lastFm.stop(0)
        }
        // A scrobble the library has no song for plays nothing.
        enrichAndPlayTrack(this, app, LastFmScrobble("Elsewhere", "Nobody", null, 0, null), app.player)
        // The queue still holds only the earlier song, so nothing was added.
        assertEquals(listOf("Undertow"), app.player.state.value.queue.map { it.title })
    }
}
