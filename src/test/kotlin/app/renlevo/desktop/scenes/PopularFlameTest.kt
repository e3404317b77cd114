/*
 * Three tests of how an album's popular songs and its quality badge are shown. The first renders
 * an album page offscreen with the popular ids supplied through `LocalTagSet`, and checks that one
 * flame lines up with the matching title. The second starts a local HTTP endpoint that answers
 * track lookups, points the controller at it through system properties, and checks which of an
 * album's songs come back as popular. The third renders two album tiles against a signed-in
 * controller and reads their badges. The server tests sign in to the server named by
 * RENLEVO_TEST_SERVER or a local default, and each test undoes its scenes, scopes and settings in
 * `finally`.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import app.renlevo.android.model.ScrobbleBackend
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.AppController
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.ServerAlbumDetailSource
import app.renlevo.desktop.player.heldForTheRun
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The album page's songs table marks the popular songs (the view model's `popularTrackIds`, as the page provides them) with a flame. */
class PopularFlameTest {
    @Test
    fun onlyThePopularSongsRowShowsTheFlame() {
        // Three songs, and only id "b" (Undertow) is handed in as popular below, so exactly one
        // row should carry the flame.
        val tracks = listOf(Track(id = "a", title = "Slack Water"), Track(id = "b", title = "Undertow"), Track(id = "c", title = "Moon Pull"))
        val scene = ImageComposeScene(1000, 600) {
            RenleVoDesktopTheme {
                // The popular ids reach the page through this composition local rather than as an
                // argument, so the set given here alone decides which rows the test expects to be
                // marked.
                CompositionLocalProvider(LocalTagSet provides setOf("b")) {
                    // `popularSource` is LAST_FM, which is why the caption checked at the end
                    // names that service.
                    AlbumPage(Album("low", "Low Tide"), tracks, null, { _, _ -> }, {}, {}, {}, false, {}, onArtistClick = null, popularSource = ScrobbleBackend.LAST_FM)
                }
            }
        }
        try {
            scene.render()
            // With merging on, the icons and texts inside a row are read from the nodes that merge
            // them, and their descriptions and texts are gathered from every semantics owner of
            // the scene.
            val rows = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            // The match is on the substring "Popular", so any description that contains the word
            // counts as a flame; exactly one is expected.
            val flames = rows.filter { "Popular" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            assertEquals(1, flames.size)
            // The flame is in Undertow's row: the title beside it is the popular song's.
            val undertow = rows.single { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Undertow" } == true }
            // `single` fails if no node or more than one node carries the title. The vertical
            // centres may differ by up to 2 px, which is enough to place the flame and the title
            // on the same row.
            assertEquals(undertow.boundsInRoot.center.y, flames.single().boundsInRoot.center.y, 2f)
            // The page names where the flames come from.
            assertTrue(rows.any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Popular songs from Last.fm" } == true })
        } finally {
            // Closing in `finally` releases the scene even when an assertion above throws.
            scene.close()
        }
    }

    @Test
    fun withLastFmTheAlbumsMostListenedSongIsPopular() = runBlocking {
        // Port 0 lets the system pick a free port; the test reads the port back through
        // `lastFm.address.port` to build the endpoint address.
        val lastFm = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request's raw query is split on '&', parts without '=' are dropped, and the values
        // are URL-decoded as UTF-8 (so "track=Moon%20Pull" or "track=Moon+Pull" both give "Moon
        // Pull"). If a key repeats, `associate` keeps the last value.
        lastFm.createContext("/2.0/") { ex ->
            val p = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            // Moon Pull reports 900 listeners and every other title reports 10, so it is the only
            // song that stands out on the album.
            val listeners = if (p["track"] == "Moon Pull") 900 else 10
            // The reply echoes the requested track name and gives the listener count as a quoted
            // string.
            val body = """{"track":{"name":"${p["track"]}","listeners":"$listeners"}}""".toByteArray()
            // The exact byte length is sent before the body is written, so the client knows where
            // the reply ends.
            ex.sendResponseHeaders(200, body.size.toLong())
            // `use` closes the response stream, which finishes the exchange.
            ex.responseBody.use { it.write(body) }
        }
        lastFm.start()
        // These properties are set before the controller is built and are cleared in `finally`, so
        // later tests in the same JVM do not see them.
        mapOf("renlevo.lastFm" to "http://127.0.0.1:${lastFm.address.port}/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S")
            .forEach { (k, v) -> System.setProperty(k, v) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        val was = app.settingsStore.state.value
        try {
            val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
            assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
            app.settingsStore.update { it.copy(popularTrackSource = ScrobbleBackend.LAST_FM) }
            // The test finds the library song titled "Moon Pull" (`first` throws if there is
            // none), requires its album id, and loads that album; the result is destructured into
            // the album and its tracks.
            val (album, tracks) = assertNotNull(app.loadAlbum(assertNotNull(app.songs.value.first { it.title == "Moon Pull" }.albumId)))
            app.loadPopularTracks(album, tracks)
            // The popular ids are mapped back to titles within this album. Only Moon Pull is
            // expected, because it has 900 listeners against 10 for the others.
            assertEquals(setOf("Moon Pull"), tracks.filter { it.id in app.popularTrackIds.value }.map { it.title }.toSet())
        } finally {
            // Cleanup runs in reverse order: restore the settings, cancel the coroutines, stop the
            // server with no grace delay, then clear the three properties.
            app.settingsStore.update { was }
            scope.cancel()
            lastFm.stop(0)
            listOf("renlevo.lastFm", "renlevo.lastFmApiKey", "renlevo.lastFmSecret").forEach(System::clearProperty)
        }
    }

    @Test
    fun withTheAlbumGridBadgeOnAnAlbumTileShowsTheTierEverySongReaches() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // Blue Triangle's songs are FLAC, Low Tide's 64 kbps MP3: a standard tier shows no badge.
        val albums = listOf("Köln Walk", "Slack Water").map { title ->
            assertNotNull(app.loadAlbum(assertNotNull(app.songs.value.first { it.title == title }.albumId))).first
        }
        // The two tiles sit side by side, each 200 dp wide. Lossless display is switched on, and
        // the tiles read album details through the signed-in controller.
        val scene = ImageComposeScene(800, 400) {
            RenleVoDesktopTheme {
                CompositionLocalProvider(LocalLosslessEnabled provides true, LocalCurrentRecord provides ServerAlbumDetailSource(app)) {
                    androidx.compose.foundation.layout.Row { albums.forEach { AlbumTile(it, androidx.compose.ui.Modifier.width(200.dp)) } }
                }
            }
        }
        // From the merged tree, every content description that is exactly one of the three tier
        // names; other descriptions are ignored.
        fun badges() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            .flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.filter { it in setOf("Hi-Res", "Lossless", "High") }
        try {
            // The album details load asynchronously, so the test renders and sleeps 50 ms until
            // some badge appears, for up to 200 passes (about 10 s).
            repeat(200) { if (badges().isEmpty()) { scene.render(); Thread.sleep(50) } }
            // A further half-second and frame give the second tile time to show a badge if it
            // would, so the exact-list check below also proves that the standard-tier album shows
            // none.
            Thread.sleep(500)
            scene.render()
            // An exact list: one Lossless badge and nothing else.
            assertEquals(listOf("Lossless"), badges())
        } finally {
            scene.close()
            scope.cancel()
        }
    }
}
