/*
 * Renders Home in an off-screen ImageComposeScene against the test music server and reads the
 * semantics tree to find section titles and their vertical positions. Each test signs in a fresh
 * controller and sets up server data, either a starred album or playlists including a mix. It
 * changes Home through the same HomeSectionMove and SelectionToggler actions that Customize Home
 * uses, then polls the rendered scene until the expected layout appears. The finally blocks close
 * the scene and undo the server-side changes.
 */
package app.renlevo.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.api.StarKind
import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.desktop.scenes.HomeSection
import app.renlevo.desktop.scenes.HomeShelfHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Home's sections as the window draws them from the test music server, each at its place and gone once Customize Home switches it off. */
class HomeSectionsTest {
    private fun signedIn(): AppController {
        // Points user.home at a new temporary directory, so each controller starts from an empty
        // home rather than one left by an earlier run.
        System.setProperty("user.home", createTempDirectory("home-sections").toString())
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        // The sign-in is awaited and must succeed, so currentApi is set before a test uses it.
        assertTrue(runBlocking { app.switchSession(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo")) })
        return app
    }

    /**
     * Gathers the nodes of every semantics owner, passing true for a merged tree.
     */
    private fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
    /**
     * Gives the first node whose Text list holds an exact match, or null when no such text is
     * drawn.
     */
    private fun ImageComposeScene.node(text: String) = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    /**
     * Renders every 50 ms until holds is true, for up to 20 seconds. On timeout it throws an
     * AssertionError naming what was awaited and listing every text drawn, so a failure shows what
     * the screen held instead.
     */
    private suspend fun ImageComposeScene.await(what: String, holds: () -> Boolean) =
        runCatching { withTimeout(20_000) { while (true) { render(); if (holds()) break; delay(50) } } }
            .getOrElse { throw AssertionError("$what; shown: ${nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }}") }

    @Test
    fun aStarredAlbumIsOnTheFavoritedShelfAtItsPlaceUntilCustomizeHomeSwitchesItOff() = runBlocking<Unit> {
        val app = signedIn()
        val api = app.currentApi!!
        val album = api.getAlbumList(AlbumSortType.ALPHABETICAL_BY_NAME, size = 1).single()
        // Stars the first album by name on the server, and finally unstars it again.
        api.starItems(album.id, StarKind.ALBUM)
        // Customize Home moves Favorited to the top.
        val order = app.settingsStore.state.value.let { s -> HomeShelfHelper.orderShelves(s.homeSectionOrder.map(HomeSection::valueOf)) }
        // The from index is counted among the selectable sections only, while the whole order is
        // passed. A target of 0 puts Favorited first.
        HomeSectionMove(app, order, order.filter { it.isSelectable }.indexOf(HomeSection.FAVORITED), 0).runSuspend(this)
        val scene = ImageComposeScene(1200, 2400) { RenleVoDesktopTheme { LibrarySceneContent(app, NavDestination.HOME, mutableStateListOf()) } }
        try {
            scene.await("the Favorited shelf with ${album.name} above Quick Play") {
                val top = scene.node("Favorited")?.boundsInRoot?.top
                val next = scene.node("Quick Play")?.boundsInRoot?.top
                // Holds only when both titles are drawn, Favorited is above Quick Play, and some
                // text starting with the album name lies between their tops, which places it on
                // the Favorited shelf.
                top != null && next != null && top < next && scene.nodes().any { n -> n.boundsInRoot.top in top..next &&
                    n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(album.name) } }
            }
            SelectionToggler(app, HomeSection.FAVORITED)(this)
            // Quick Play must still be drawn, so an empty or unloaded Home does not pass for
            // Favorited being switched off.
            scene.await("Favorited gone once switched off") { scene.node("Favorited") == null && scene.node("Quick Play") != null }
        } finally {
            scene.close()
            api.unstarItems(album.id, StarKind.ALBUM)
        }
    }

    @Test
    fun playlistsAndAPinnedPlaylistAreOnHomeAndPinnedPlaylistsGoesWhenSwitchedOff() = runBlocking<Unit> {
        val app = signedIn()
        val api = app.currentApi!!
        // The nanoTime stamp makes the names unique, so playlists left by an earlier run can't
        // satisfy the checks.
        val stamp = System.nanoTime()
        val ids = listOf("Home Evening $stamp", "Home Pinned $stamp").map { assertNotNull(api.createPlaylist(it)) }
        // A mix playlist that the RenleVo Mixes plugin would write for the user.
        val mix = assertNotNull(api.createPlaylist("Mix: Home $stamp"))
        // Gives the playlist the description that the check for the RenleVo Mixes section below
        // depends on.
        api.updatePlaylist(mix, "Made for you\nnb1:dailymix:Ambient:demo:ready:${System.currentTimeMillis() / 1000}", null, emptyList(), emptyList())
        // Playlists are refreshed before the second one is pinned, so the controller holds the new
        // playlists when the selection is toggled.
        app.refreshPlaylists()
        app.togglePlaylistSelection(Playlist(ids[1], "Home Pinned $stamp"))
        val scene = ImageComposeScene(1200, 2400) { RenleVoDesktopTheme { LibrarySceneContent(app, NavDestination.HOME, mutableStateListOf()) } }
        try {
            scene.await("Pinned Playlists above Your Playlists, and RenleVo Mixes") {
                val pinned = scene.node("Pinned Playlists")
                val yours = scene.node("Your Playlists")
                pinned != null && yours != null && pinned.boundsInRoot.top < yours.boundsInRoot.top && scene.node("Home Evening $stamp") != null &&
                    scene.node("RenleVo Mixes") != null
            }
            // Your Playlists must still be drawn, so only the pinned section is shown as gone.
            SelectionToggler(app, HomeSection.PINNED_PLAYLISTS)(this)
            scene.await("Pinned Playlists gone once switched off") { scene.node("Pinned Playlists") == null && scene.node("Your Playlists") != null }
        } finally {
            scene.close()
            (ids + mix).forEach { api.deletePlaylist(it) }
        }
    }
}
