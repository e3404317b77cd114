/*
 * Checks that Offline Mode narrows the library pages to downloaded songs, using a live server
 * session. The test signs in, downloads the Electronic songs of the "Pulse Width" album, stars one
 * downloaded song and one that is not, and turns offlineOnly on. It then checks each page's
 * rendered texts through shown, checks the toast for an undownloaded song, and turns the mode off
 * again. The controller vm is shared by shown and the test. The finally block puts the setting,
 * the favorites and the downloads back even when a check fails.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.AppController
import app.renlevo.desktop.LibraryRoute
import app.renlevo.desktop.LibrarySceneContent
import app.renlevo.desktop.NavDestination
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.player.heldForTheRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail

/** The window's library pages in Offline Mode, against the test music server ($RENLEVO_TEST_SERVER, demo/demo), with one album downloaded. */
class OfflineLibraryTest {
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the controller's other
     * work, and the controller is added to heldForTheRun.
     */
    private val vm = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)

    /**
     * This is a substring match, so a title counts if any text merely contains it, for example a
     * row text that adds an artist to "Pulse Width".
     */
    private fun List<String>.has(text: String) = any { text in it }

    /** Waits until the texts of [destination] (or of the page [route] over it, or of its [tab]) show [what], as [done] tells of them. */
    private fun shown(destination: NavDestination, what: String, route: LibraryRoute? = null, tab: String? = null, done: (List<String>) -> Boolean) {
        // Each call builds a fresh 1200×1600 scene whose back stack holds only route when one is
        // given, so the route's page renders over destination.
        val scene = ImageComposeScene(1200, 1600) { RenleVoDesktopTheme { LibrarySceneContent(vm, destination, mutableStateListOf<LibraryRoute>().apply { route?.let(::add) }) } }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        // Nodes without a Text property add nothing, so the list holds only the visible strings.
        fun texts() = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        try {
            // With no tab there is nothing to click, so every round goes straight to checking
            // done.
            var picked = tab == null
            // There are up to 200 rounds with a 50 ms sleep each, about ten seconds plus render
            // time, before the test fails.
            repeat(200) {
                scene.render()
                // The tab is clicked once, on the first node whose text equals it exactly; if that
                // node or its click action is not there yet, picked stays false and the next round
                // tries again.
                if (!picked) nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == tab } }
                    ?.config?.getOrNull(SemanticsActions.OnClick)?.action?.let { it(); picked = true }
                // The return leaves shown from inside the inline repeat, and the finally still
                // closes the scene.
                if (picked && done(texts())) return
                Thread.sleep(50)
            }
            fail("$what: ${texts()}")
        } finally {
            scene.close()
        }
    }

    @Test
    fun inOfflineModeArtistsAnArtistsPageAGenresPageAndFavoritesHoldOnlyTheDownloadsASongNotDownloadedSaysSoAndAllIsBackOnceItIsOff() = runBlocking<Unit> {
        // As the program starts: Offline Mode followed from the settings.
        vm.serverConfigStore.deleteServerConfig()
        vm.start()
        // Without RENLEVO_TEST_SERVER the session goes to a local server on port 4533.
        assertTrue(vm.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        val electronic = vm.currentApi!!.search("", 0, 0, 50).tracks.filter { it.genre == "Electronic" }
        // pulseWidth is the "Pulse Width" album and tideTables is every other Electronic track,
        // which the later checks expect never to appear offline.
        val (pulseWidth, tideTables) = electronic.partition { it.album == "Pulse Width" }
        val nightShift = tideTables.first { it.title == "Night Shift" }
        // The download call must report 3 songs, so a server with a different album fails here
        // before any page is checked.
        assertEquals(3, vm.downloads().downloadTracks(pulseWidth))
        // A downloaded favorite and one not downloaded.
        val starred = listOf(pulseWidth.first(), nightShift).filter { !vm.isTrackFavorite(it) }.onEach { vm.toggleTrackFavorite(it).join() }
        // The refresh picks up the favorites toggled just above; starred holds only the songs this
        // test starred, so the finally unstars just those.
        vm.refreshStarred()
        try {
            vm.settingsStore.update { it.copy(offlineOnly = true) }
            shown(NavDestination.ARTISTS, "an artist with no download") { it.has("Square Circle") && !it.has("Quartz Lantern") }
            shown(NavDestination.ARTISTS, "the artist's downloaded album alone", LibraryRoute.ArtistD(Artist(pulseWidth.first().artistId!!, "Square Circle"))) {
                it.has("Pulse Width") && !it.has("Tide Tables")
            }
            shown(NavDestination.GENRES, "the genre's downloaded songs alone", LibraryRoute.GenreD(Genre("Electronic"))) { t ->
                pulseWidth.all { t.has(it.title) } && tideTables.none { t.has(it.title) }
            }
            shown(NavDestination.FAVORITES, "the downloaded favorites alone", tab = "Songs") { it.has(pulseWidth.first().title) && !it.has(nightShift.title) }
            // A song not downloaded, chosen, says so in the window's toast.
            vm.playTracks(listOf(nightShift))
            // The toast is polled every 50 ms, and withTimeout throws if the exact message is not
            // shown within 10 seconds.
            withTimeout(10_000) { while (vm.toasts.current?.text != "Offline Mode: ${nightShift.title} is not downloaded.") delay(50) }
            vm.settingsStore.update { it.copy(offlineOnly = false) }
            shown(NavDestination.FAVORITES, "the server's favorites again", tab = "Songs") { it.has(nightShift.title) }
            shown(NavDestination.ARTISTS, "the server's artists again") { it.has("Quartz Lantern") }
        } finally {
            // The mode is turned off here as well because an assertion may have thrown while it
            // was still on.
            vm.settingsStore.update { it.copy(offlineOnly = false) }
            starred.forEach { vm.toggleTrackFavorite(it).join() }
            pulseWidth.forEach { vm.downloads().deleteDownload(it.id) }
        }
    }
}
