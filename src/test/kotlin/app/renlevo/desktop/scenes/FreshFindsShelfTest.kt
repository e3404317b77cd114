/*
 * Renders Home and Made for You pieces in off-screen Compose scenes and reads their text and click
 * semantics. The first test points Last.fm and ListenBrainz at one local HTTP stub and switches
 * the controller to the test music server. It then refreshes Fresh Finds and expects only songs
 * the server lacks. The other two tests build mix cards from fixed playlist and comment data, with
 * no server.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.api.MixPlaylist
import app.renlevo.android.model.CommentText
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ScheduleHelper
import app.renlevo.android.model.ServerConfig
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.semantics.SemanticsActions
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.AppController
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.data.EnrichmentAccounts
import app.renlevo.desktop.player.heldForTheRun
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/**
 * Home's Fresh Finds: the songs of the ListenBrainz account's exploration playlist, and those like the Last.fm account's top songs
 * (each with the song it is like), that the server lacks;
 * Made for You's mix cards: the name and how fresh the mix is, a click opening it, the hover play button playing it.
 */
class FreshFindsShelfTest {
    @Test
    fun freshFindsShowsTheSongsListenBrainzAndLastFmNameThatTheServerLacks() = runBlocking<Unit> {
        // One stub on an ephemeral port answers both services. It picks a canned JSON body by
        // request path or by the method named in the query, and any other request gets an empty
        // object.
        val lastFm = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val query = ex.requestURI.query.orEmpty()
                val body = when {
                    // ListenBrainz: the account's created-for playlists, of which the exploration one is read.
                    ex.requestURI.path.endsWith("/playlists/createdfor") -> """{"playlists":[{"playlist":{"identifier":"https://listenbrainz.org/playlist/p1","title":"Weekly Exploration for alice"}}]}"""
                    ex.requestURI.path == "/1/playlist/p1" -> """{"playlist":{"track":[{"title":"Rising Edge","creator":"Square Circle"},{"title":"Edge Trigger","creator":"Square Circle"}]}}"""
                    "user.getTopTracks" in query -> """{"toptracks":{"track":[{"name":"Slack Water","playcount":"3","artist":{"name":"The Sine Waves"}}]}}"""
                    "track.getSimilar" in query -> """{"similartracks":{"track":[{"name":"Duty Cycle","artist":{"name":"Square Circle"}},{"name":"Phantom Harmonic","artist":{"name":"Square Circle"}}]}}"""
                    else -> "{}"
                }.toByteArray()
                // The body's byte count is sent as the content length before the body is written
                // and the stream closed.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // The home folder is pointed at a fresh temp directory. The Last.fm endpoint, key and
        // secret are set as system properties before the controller is built.
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("fresh-finds-home").toString())
        mapOf("renlevo.lastFm" to "http://127.0.0.1:${lastFm.address.port}/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S")
            .forEach { (k, v) -> System.setProperty(k, v) }
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        // Both accounts use one username, and the ListenBrainz instance is the stub's base URL, so
        // every enrichment request reaches the stub.
        app.enrichmentAccounts.value = EnrichmentAccounts(lastFmUsername = "alice", listenBrainzUsername = "alice", listenBrainzInstance = "http://127.0.0.1:${lastFm.address.port}")
        app.refreshFreshFinds()
        val scene = ImageComposeScene(1000, 500) { RenleVoDesktopTheme { FreshFindsHomeShelf(ActionCallbacks({}, {}), onTrack = {}) } }
        try {
            scene.render()
            val texts = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            // Of the exploration songs, Rising Edge must show and Edge Trigger must not. Of the
            // songs like the top track, Phantom Harmonic must show with its similar-to line and
            // Duty Cycle must not. The hidden ones are the songs the test server has.
            assertTrue("Phantom Harmonic" in texts && "Square Circle · similar to Slack Water" in texts, texts.toString())
            assertTrue("Rising Edge" in texts, texts.toString())
            assertTrue("Duty Cycle" !in texts && "Edge Trigger" !in texts, texts.toString())
        } finally {
            scene.close()
            lastFm.stop(0)
        }
    }

    @Test
    fun aMadeForYouCardShowsTheMixAndHowFreshItIsAndAClickOpensIt() {
        val today = "2026-12-15"
        // The comment's timestamp is a whole number of 86 400-second days, and with the today
        // string given the card is expected to read Updated today.
        val mix = MixPlaylist(Playlist("p1", "Morning Mix", "Made for you"), CommentText("timeofday", "morning", "demo", "ready", 20_802 * 86_400))
        val opened = mutableListOf<String>()
        val scene = ImageComposeScene(800, 400) {
            RenleVoDesktopTheme {
                // onArtistClick records whatever id it receives; this test expects the mix's
                // playlist id there.
                val cell = RadioListItemContent(listOf(mix), today, compact = false, onArtistClick = { opened += it }, onSecondary = null, onPress = {},
                    uiStrings = ScheduleHelper.UiStrings("Still learning you", "Updated today", "Updated yesterday"),
                    showArtwork = true, coverResolver = null, coverTag = "demo", colors = DesktopThemeColors.colors)
                // The returned item content needs a lazy item scope, so it is called inside a
                // one-item LazyRow.
                LazyRow { items(1) { cell.invoke(this, it) } }
            }
        }
        try {
            scene.render()
            val nodes = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            val texts = nodes.flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            assertTrue("Morning Mix" in texts && "Updated today" in texts, texts.toString())
            // The first node with a click action is run directly, and it must hand the playlist id
            // to onArtistClick.
            nodes.first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
            assertEquals(listOf("p1"), opened)
        } finally {
            scene.close()
        }
    }

    @Test
    fun aMixCardWhoseCoverIsNotLoadedShowsTheMixsOwnCover() {
        val mix = MixPlaylist(Playlist("p1", "Morning Mix", coverArtId = "pl-p1"), CommentText("timeofday", "morning", "demo", "ready", 0))
        // The cover URL is not expected to load here, so the card must show the mix's name as
        // text.
        val cover = MixCardCover(mix, hideCover = false, transform = { "http://127.0.0.1:9/rest/getCoverArt?id=$it&size=300" }, badgeText = "")
        val scene = ImageComposeScene(400, 400) { RenleVoDesktopTheme { Box { cover.invoke(this) } } }
        try {
            val texts = scene.render().let { scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) } }
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            assertTrue("Morning Mix" in texts, texts.toString())
        } finally {
            scene.close()
        }
    }
}
