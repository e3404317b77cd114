/*
 * Tests enrichment features against a JDK HttpServer on a free loopback port, which serves fixed
 * JSON for ListenBrainz, MusicBrainz and Last.fm paths, chosen by request path and query text.
 * Each test points user.home at a new temporary folder and sets system properties that direct the
 * program's MusicBrainz and Last.fm calls to that server. It then builds its own AppController
 * signed in to the live music server. The HTTP server starts when the test instance is built, and
 * the tests that stop it do so at their end. Results are read from the controller's state flows
 * and, for the album page, from the semantics tree of a rendered ImageComposeScene.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.SettingsStore
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.runtime.mutableStateOf
import app.renlevo.android.api.enrich.ArtistEnrichment
import app.renlevo.android.model.EnrichmentService
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.player.heldForTheRun
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import app.renlevo.desktop.data.EnrichmentAccounts
import app.renlevo.desktop.data.EnrichmentAccountsStore

/**
 * ListenBrainz linked on the server typed beside the token, its top songs on Home; Last.fm's similar songs; an artist's
 * MusicBrainz aliases and Last.fm info; New Releases of the library's artists. The services are
 * answered in this JVM, from what each request asks.
 */
class EnrichmentServicesTest {
    /**
     * Thirty days back, so the release dated with it counts as new, while the 2001 one does not.
     */
    private val recent = LocalDate.now().minusDays(30)
    /**
     * Port 0 lets the system pick a free port, which address.port later gives to root.
     */
    private val services = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            // orEmpty because a request without a query has a null query string, and the branches
            // below search it for substrings.
            val query = ex.requestURI.query.orEmpty()
            val (code, body) = when {
                // Only the exact header "Token good" validates; any other token gets 401 and valid
                // false.
                path == "/1/validate-token" -> if (ex.requestHeaders.getFirst("Authorization") == "Token good")
                    200 to """{"valid":true,"user_name":"alice"}""" else 401 to """{"valid":false}"""
                path == "/1/stats/user/alice/recordings" ->
                    200 to """{"payload":{"recordings":[{"track_name":"Undertow","artist_name":"The Sine Waves","listen_count":3},{"track_name":"Elsewhere","artist_name":"Nobody","listen_count":2}]}}"""
                // The artist search matches on a substring of the query, so only names containing
                // Sine find mb-sine; every other artist gets an empty list.
                path == "/ws/2/artist" -> 200 to (if ("Sine" in query) """{"artists":[{"id":"mb-sine","name":"The Sine Waves"}]}""" else """{"artists":[]}""")
                path == "/ws/2/artist/mb-sine" -> 200 to """{"id":"mb-sine","name":"The Sine Waves","aliases":[{"name":"TSW"},{"name":"the sine waves"}]}"""
                // The same two release groups are served for any artist id that reaches this path.
                path == "/ws/2/release-group" -> 200 to """{"release-groups":[{"id":"rg-new","title":"Neap Tide","first-release-date":"$recent","primary-type":"EP"},
                    {"id":"rg-old","title":"First Light","first-release-date":"2001-05-01","primary-type":"Album"}],"release-group-count":2}"""
                path == "/2.0/" && "artist.getInfo" in query ->
                    200 to """{"artist":{"name":"The Sine Waves","stats":{"listeners":"12","playcount":"34"},"tags":{"tag":[{"name":"ambient"}]},"bio":{"summary":"Tones. <a href=\"https://last.fm/x\">Read more on Last.fm</a>"},"similar":{"artist":[{"name":"Square Circle"},{"name":"Nobody"}]}}}"""
                path == "/2.0/" && "track.getInfo" in query -> 200 to """{"track":{"name":"Undertow","listeners":"56","playcount":"78"}}"""
                // Similar tracks are answered only when the query names Sine; other seeds fall to
                // the 404 branch.
                path == "/2.0/" && "track.getSimilar" in query && "Sine" in query ->
                    200 to """{"similartracks":{"track":[{"name":"Duty Cycle","artist":{"name":"Square Circle"}},{"name":"Elsewhere","artist":{"name":"Nobody"}}]}}"""
                else -> 404 to "{}"
            }
            // Content-Length takes the byte count of the encoded body.
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Started in the initializer, so every test instance has a running server before its test
        // begins.
        start()
    }
    private val root = "http://127.0.0.1:${services.address.port}"

    @Test
    fun listenBrainzOnTheTypedServerArtistInfoAndNewReleases() = runBlocking<Unit> {
        // The linked account is written to the data folder: this run's own.
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("enrichment-home").toString())
        // Set before AppController is built, so its MusicBrainz and Last.fm clients point at root,
        // with fixed key and secret values.
        mapOf("renlevo.musicBrainz" to root, "renlevo.lastFm" to "$root/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S")
            .forEach { (k, v) -> System.setProperty(k, v) }
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))

        // A 401 makes connectListenBrainz return this message and link nothing; a null return
        // means the link succeeded.
        assertEquals("ListenBrainz did not accept that token.", app.connectListenBrainz("bad", root))
        assertNull(app.enrichment.value.listenBrainzUsername)
        assertNull(app.connectListenBrainz("good", root))
        // alice comes from validate-token's user_name and is kept with the instance URL that was
        // typed.
        assertEquals("alice" to root, app.enrichment.value.listenBrainzUsername to app.enrichment.value.listenBrainzInstance)
        app.loadAllSongs()
        app.playHistory.recordPlay(RecordedPlay(System.currentTimeMillis(), "Undertow", "The Sine Waves"))
        app.refreshHome()
        // Both recordings are served, but only Undertow is expected; Elsewhere is the title a
        // later test notes the library does not hold.
        assertEquals(listOf("Undertow"), app.yourListenBrainzState.value.map { it.title })
        // Because you listened: the songs Last.fm lists as similar to the one played last, those the library holds.
        assertEquals("Because you listened to The Sine Waves" to listOf("Duty Cycle"), app.becauseYouListened().value?.let { (label, songs) -> label to songs.map { it.title } })

        // An artist's page (ArtistDetailsLoader): Last.fm's biography and the artists like it; a similar artist opens its page, one the server lacks is named.
        val source = mutableStateOf<EnrichmentService?>(null)
        val about = mutableStateOf<ArtistEnrichment?>(null)
        // Fills source and about from artist.getInfo; the similar artists keep the order of the
        // reply.
        loadArtistAbout(app, LibraryRoute.ArtistD(Artist("a1", "The Sine Waves")), assertNotNull(app.currentClient()), source, about)
        assertEquals(EnrichmentService.LASTFM to listOf("Square Circle", "Nobody"), source.value to about.value?.similarArtists)
        // Built from the aliases, which keep TSW and drop the one matching the name apart from
        // case, then the Last.fm counts and tag, then the summary with its Read more link removed.
        assertEquals("Also known as TSW\nLast.fm: 12 listeners · 34 plays · ambient\nTones.", artistAbout(app, Artist("a1", "The Sine Waves"), about.value))
        val pages = mutableStateListOf<LibraryRoute>()
        val missing = mutableStateOf<String?>(null)
        // The lowercase name opens a page titled Square Circle, so matching ignores case. Nobody
        // finds no artist and is set in missing.
        SimilarArtistOpener(app, "square circle", pages, missing)(this)
        SimilarArtistOpener(app, "Nobody", pages, missing)(this)
        assertEquals(listOf("Square Circle") to "Nobody", pages.map { (it as LibraryRoute.ArtistD).artist.name } to missing.value)

        // Sets the artist list directly. Only a1's name finds mb-sine, and of its two release
        // groups only the recent one is expected.
        app.artists.value = listOf(Artist("a1", "The Sine Waves", albumCount = 2), Artist("a2", "Unknown To MusicBrainz"))
        app.refreshNewReleases()
        assertEquals(listOf("Neap Tide" to "The Sine Waves"), app.newReleases.value.map { it.title to it.artistName })
        services.stop(0)
    }

    @Test
    fun withoutLastFmBecauseYouListenedTakesTheServersSongsLikeTheOnePlayedLast() = runBlocking<Unit> {
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("because-home").toString())
        // With no Last.fm key, the similar songs come from the server's own suggestions.
        System.clearProperty("renlevo.lastFmApiKey")
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        // The play names no song id: the seed is found by a search of its title and its artist.
        app.playHistory.recordPlay(RecordedPlay(System.currentTimeMillis(), "Undertow", "The Sine Waves"))
        app.refreshHome()
        val (label, songs) = assertNotNull(app.becauseYouListened().value)
        assertEquals("Because you listened to The Sine Waves", label)
        // The seed song is never among those offered.
        assertTrue(songs.isNotEmpty() && songs.none { it.title == "Undertow" })
    }

    @Test
    fun theBarShowsLastFmsListenersOfThePlayingSong() = runBlocking<Unit> {
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("enrichment-home").toString())
        mapOf("renlevo.lastFm" to "$root/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S").forEach { (k, v) -> System.setProperty(k, v) }
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        // With a Last.fm username set, the test waits until the bar's count equals the 56
        // listeners that track.getInfo serves.
        app.enrichmentAccounts.value = EnrichmentAccounts(lastFmUsername = "bob")
        app.playTracks(listOf(app.songs.value.first()))
        withTimeout(15_000) { while (app.trackStats.value?.count != 56L) delay(50) }
        app.player.stopPlayback()
        services.stop(0)
    }

    @Test
    fun autoMixAddsLastFmsSongsLikeTheLastOneThatTheLibraryHolds() = runBlocking<Unit> {
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("enrichment-home").toString())
        mapOf("renlevo.lastFm" to "$root/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S").forEach { (k, v) -> System.setProperty(k, v) }
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        // Last.fm linked as the program keeps it; start() reads it and follows AutoMix.
        EnrichmentAccountsStore().saveAccounts(EnrichmentAccounts(lastFmUsername = "bob"))
        app.start()
        // start() reads the saved accounts in the background, so the username is awaited before
        // AutoMix is enabled.
        withTimeout(5_000) { while (app.enrichmentAccounts.value.lastFmUsername == null) delay(20) }
        app.autoMix.enable()
        // Only exact Undertow titles are queued, so the queue starts with one song.
        app.playTracks(assertNotNull(app.currentApi).search("Undertow", 0, 0, 5).tracks.filter { it.title == "Undertow" })
        // AutoMix appends in the background; the wait ends once a second entry is there.
        withTimeout(15_000) { while (app.player.state.value.queue.size < 2) delay(50) }
        // Of Last.fm's songs like it, the one the library holds ("Elsewhere" it does not).
        assertEquals(listOf("Undertow", "Duty Cycle"), app.player.state.value.queue.map { it.title })
        app.player.stopPlayback()
        // AutoMix is kept in the settings: off again for the runs after this one.
        app.autoMix.disable()
        // A fresh store is polled until the settings file records AutoMix off.
        withTimeout(5_000) { while (SettingsStore().state.value.autoMixEnabled) delay(20) }
        services.stop(0)
    }

    @Test
    fun anAlbumPageShowsLastFmsSimilarSongsTheLibraryHoldsOrLacksTheirAlbumsAndASongsLastFmPage() = runBlocking<Unit> {
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("enrichment-home").toString())
        mapOf("renlevo.lastFm" to "$root/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S").forEach { (k, v) -> System.setProperty(k, v) }
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        app.settingsStore.update { it.copy(hideEntriesNotInLibrary = false) } // as a run before this one may have left it
        app.loadAllSongs()
        // Searches every list in albumsBySort for the first album named Low Tide.
        val album = app.albumsBySort.value.values.flatten().first { it.name == "Low Tide" }
        // The page as the window shows it loads them: its similar songs and their albums, and a song's menu offers its Last.fm
        // page (SimilarTracksShelf's menu).
        val scene = ImageComposeScene(1200, 2400) { RenleVoDesktopTheme { LibrarySceneContent(app, NavDestination.ALBUMS, mutableStateListOf<LibraryRoute>(LibraryRoute.AlbumD(album))) } }
        try {
            // Returns the first semantics node, unmerged tree included, with a text part equal to
            // the given string, or null when there is none.
            fun withText(text: String) = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            // The similar song and similar album load in the background, so the scene is rendered
            // and searched every 50 ms until both appear.
            withTimeout(15_000) { while (withText("Duty Cycle · Square Circle") == null || withText("Pulse Width · Square Circle") == null) { scene.render(); delay(50) } }
            assertEquals(listOf("Duty Cycle"), app.similarTracksState().value.map { it.title })
            assertEquals(listOf("Pulse Width"), app.similarAlbumsState().value.map { it.name })
            // Centre of the similar song's row in root coordinates, where the right-clicks land.
            val at = assertNotNull(withText("Duty Cycle · Square Circle")).boundsInRoot.center
            // A secondary-button press and release opens the row's menu; render() lays it out
            // before the text lookup.
            fun menu() {
                scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
                scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Secondary)
                scene.render()
            }
            // Show on Last.fm waits for a Last.fm account linked (ScrobbleGate, which the view model keeps at the accounts).
            app.enrichmentAccounts.value = EnrichmentAccounts()
            withTimeout(5_000) { while (ScrobbleGate.lastFmEnabled) delay(20) }
            menu()
            assertNull(withText("Show on Last.fm"))
            app.enrichmentAccounts.value = EnrichmentAccounts(lastFmUsername = "bob")
            withTimeout(5_000) { while (!ScrobbleGate.lastFmEnabled) delay(20) }
            // Rendered before the second right-click so the scene reflects the changed gate.
            scene.render()
            menu()
            assertNotNull(withText("Show on Last.fm"))
            // The one the library lacks shows beside them, until Settings hides entries not in the library.
            assertNotNull(withText("Elsewhere · Nobody"))
            // Hiding entries not in the library should remove Elsewhere on a later render; the
            // loop times out if it stays.
            app.settingsStore.update { it.copy(hideEntriesNotInLibrary = true) }
            withTimeout(5_000) { while (withText("Elsewhere · Nobody") != null) { scene.render(); delay(50) } }
        } finally {
            // The scene is closed even when an assertion fails; the HTTP server below is stopped
            // only when the test gets that far.
            scene.close()
        }
        services.stop(0)
    }
}
