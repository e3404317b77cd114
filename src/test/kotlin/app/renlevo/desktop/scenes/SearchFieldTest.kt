/*
 * Drives the desktop search scene headlessly in an ImageComposeScene and checks it through the
 * semantics tree. Some tests compose SearchScene or SearchSection with plain values and callbacks
 * that record what they receive; others build a full AppController against a live server and show
 * LibrarySceneContent as the window does. Every scene is rendered a few frames, or polled, before
 * any assertion, and is closed in a finally block. The server-backed tests also undo the global
 * changes they make, such as blocked requests, offline mode and downloads, so that later tests
 * start clean.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsActions
import app.renlevo.android.model.Artist
import app.renlevo.android.model.SearchResults
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.AppController
import app.renlevo.desktop.player.heldForTheRun
import kotlin.test.Test
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SearchFieldTest {
    @OptIn(InternalComposeUiApi::class)
    private fun ImageComposeScene.escape() {
        // Only a KeyDown is sent, so the Escape handling must react to the press alone.
        sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown))
        // Five frames 20 ms apart give recomposition and any focus change time to settle before
        // the caller checks state.
        repeat(5) { render(); Thread.sleep(20) }
    }

    /**
     * The unmerged tree (false) is searched so a Focused flag on an inner node is found. The check
     * is true when any node at all is focused, and the test relies on the search field being the
     * one that holds focus.
     */
    private fun ImageComposeScene.fieldFocused() = semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
        .any { it.config.getOrNull(SemanticsProperties.Focused) == true }

    @Test
    fun escapeInSearchClearsTheQueryThenLeavesTheField() {
        // The query lives outside the composition so the test can read what onQueryChange wrote,
        // and the scene recomposes from query.value.
        val query = mutableStateOf("cling")
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme {
                SearchScene(
                    query = query.value, onQueryChange = { query.value = it }, results = null, isLoading = false, errorText = null,
                    recents = emptyList(), onRecentClick = {}, onRecentRemove = {}, onClearRecents = {}, onClearQuery = {},
                    onArtistClick = {}, onAlbumClick = {}, onAlbumPlay = {}, onAlbumTracks = { _, _ -> },
                )
            }
        }
        try {
            // Ten frames let the scene take initial focus if it requests it.
            repeat(10) { scene.render(); Thread.sleep(20) }
            if (!scene.fieldFocused()) {
                // If nothing took focus on its own, a press and release at (300, 36) gives focus
                // to the field.
                scene.sendPointerEvent(PointerEventType.Press, Offset(300f, 36f))
                scene.sendPointerEvent(PointerEventType.Release, Offset(300f, 36f))
                repeat(5) { scene.render(); Thread.sleep(20) }
            }
            assertTrue(scene.fieldFocused())
            // Order matters here: the first Escape with text present must empty the query and keep
            // focus, and only the second Escape on an empty field may drop it.
            scene.escape()
            assertEquals("", query.value)
            assertTrue(scene.fieldFocused())
            scene.escape()
            assertTrue(!scene.fieldFocused())
        } finally {
            scene.close()
        }
    }

    @Test
    fun aFoundArtistsTileKeepsTheSearchAndOpensTheArtist() {
        val artist = Artist("ar1", "Square Circle")
        val events = mutableListOf<String>()
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme {
                SearchScene(
                    query = "square", onQueryChange = {}, results = SearchResults(artists = listOf(artist)), isLoading = false, errorText = null,
                    recents = emptyList(), onRecentClick = {}, onRecentRemove = {}, onClearRecents = {}, onClearQuery = {},
                    onArtistClick = { events += "open ${it.id}" }, onAlbumClick = {}, onAlbumPlay = {}, onAlbumTracks = { _, _ -> },
                    onSearchTyped = { events += "keep $it" },
                )
            }
        }
        try {
            repeat(5) { scene.render(); Thread.sleep(20) }
            // The merged tree (true) puts the tile's text and its click action on one node. The
            // first node carrying both the artist's name and OnClick is taken as the tile.
            val tile = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.first { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Square Circle" } && node.config.getOrNull(SemanticsActions.OnClick) != null
            }
            // The click action is invoked directly rather than through pointer events, which makes
            // the callback order deterministic.
            tile.config[SemanticsActions.OnClick].action!!.invoke()
            // The expected order shows the typed query "square" is reported through onSearchTyped
            // before onArtistClick gets the artist's id.
            assertEquals(listOf("keep square", "open ar1"), events)
        } finally {
            scene.close()
        }
    }

    @Test
    fun aScopedSearchTheServerFailsShowsItsWholeMessage() {
        // Every search through this pager throws an IOException.
        val pager = app.renlevo.android.model.SearchPager { _, _, _, _, _ -> throw java.io.IOException("down") }
        // One scoped search for songs is run before composition, so the scene receives a pager
        // that has already met the failure.
        kotlinx.coroutines.runBlocking { pager.search(app.renlevo.android.model.LibraryFilter.SONGS, "tide", emptySet()) }
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme {
                SearchScene(
                    query = "tide", onQueryChange = {}, results = SearchResults(artists = listOf(Artist("ar1", "Tide"))), isLoading = false, errorText = null,
                    recents = emptyList(), onRecentClick = {}, onRecentRemove = {}, onClearRecents = {}, onClearQuery = {},
                    onArtistClick = {}, onAlbumClick = {}, onAlbumPlay = {}, onAlbumTracks = { _, _ -> },
                    scope = app.renlevo.android.model.LibraryFilter.SONGS, pager = pager,
                )
            }
        }
        try {
            repeat(5) { scene.render(); Thread.sleep(20) }
            // The failure state is expected to offer a "Retry" control even though other results
            // (the "Tide" artist) are present.
            val retry = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Retry" } }
            assertTrue(retry.boundsInRoot.height > 0f, "Retry is squeezed to nothing")
        } finally {
            scene.close()
        }
    }

    @Test
    fun aSecondaryClickOnAHitOpensItsActionsMenu() {
        val scene = ImageComposeScene(600, 400) {
            RenleVoDesktopTheme {
                // The menu-content lambda renders only a "Play Next" text, so that text appearing
                // is the sign that the menu opened.
                SearchSection("Songs", listOf(SearchHit("s1", "Noon", "Day")), {}, {}, {}, {}, { _, _ -> androidx.compose.material3.Text("Play Next") }, { null })
            }
        }
        // The function returns all merged nodes whose text equals the given string exactly. It is
        // rebuilt on each call so it sees the latest render.
        fun shown(text: String) = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            .filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        try {
            scene.render()
            // single() also asserts that the hit's title appears exactly once before the click.
            val at = shown("Noon").single().boundsInRoot.center
            // The press carries both the pressed-buttons state and the changed button. The release
            // then names only the button, since nothing remains held after it.
            scene.sendPointerEvent(PointerEventType.Press, at, buttons = androidx.compose.ui.input.pointer.PointerButtons(isSecondaryPressed = true),
                button = androidx.compose.ui.input.pointer.PointerButton.Secondary)
            scene.sendPointerEvent(PointerEventType.Release, at, button = androidx.compose.ui.input.pointer.PointerButton.Secondary)
            scene.render()
            // One render after the secondary click must show exactly one menu entry.
            assertEquals(1, shown("Play Next").size)
        } finally {
            scene.close()
        }
    }

    @Test
    fun theSongsChipOfASearchPagesThroughTheServersSongsAlone() {
        // The controller is added to heldForTheRun so the same list that holds other test
        // controllers keeps it.
        val vm = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        // This needs a reachable server with a demo/demo account. RENLEVO_TEST_SERVER overrides
        // the local default, and a failed switchSession fails the test at once.
        assertTrue(kotlinx.coroutines.runBlocking { vm.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")) })
        // The query is set before the scene exists, so the search screen opens already searching
        // "tide".
        vm.pendingSearchQuery.value = "tide"
        // Search as the window shows it.
        val scene = ImageComposeScene(1200, 900) { RenleVoDesktopTheme { app.renlevo.desktop.LibrarySceneContent(vm, app.renlevo.desktop.NavDestination.SEARCH, androidx.compose.runtime.mutableStateListOf()) } }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun texts() = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        // The loop polls for about 10 s at most (200 renders, 50 ms apart). On timeout it fails
        // with every visible text as the message, which shows what the screen held instead.
        fun until(check: () -> Boolean) { repeat(200) { scene.render(); if (check()) return; Thread.sleep(50) }; fail(texts().toString()) }
        try {
            // All: the chips above the albums and the songs.
            until { "Spring Tide" in texts() && texts().count { it == "Albums" } == 2 }
            // Chips are found by an exact entry in their content description plus a click action,
            // and are clicked through semantics.
            fun chip(label: String) = nodes().first { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() && it.config.getOrNull(SemanticsActions.OnClick) != null }
                .config[SemanticsActions.OnClick].action!!.invoke()
            chip("Songs")
            until { "Spring Tide" in texts() && texts().count { it == "Albums" } == 1 }
            // The test switches back to All so the failing search that follows is not limited to
            // songs.
            chip("All")
            // A search the server does not answer (requests blocked, as Offline Mode blocks them) says so; Try again searches anew.
            app.renlevo.android.api.Blocking.setBlocked(true)
            // A new query while requests are blocked must end in the "Search failed" state rather
            // than an empty result.
            vm.pendingSearchQuery.value = "storm"
            until { "Search failed" in texts() }
            // Requests are unblocked before "Try again" is pressed so that the fresh search can
            // reach the server and find "Storm Surge".
            app.renlevo.android.api.Blocking.setBlocked(false)
            nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Try again" } }.config[SemanticsActions.OnClick].action!!.invoke()
            until { "Storm Surge" in texts() }
        } finally {
            // Unblocking is repeated here so that a failure partway through never leaves requests
            // blocked for later tests.
            app.renlevo.android.api.Blocking.setBlocked(false)
            scene.close()
        }
    }

    @Test
    fun offlineASearchFindsTheDownloadedSongs() = kotlinx.coroutines.runBlocking<Unit> {
        val vm = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(vm.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        // The song is looked up online first, so that its Track can be downloaded.
        val song = vm.currentApi!!.search("K\u00f6ln Walk", 0, 0, 5).tracks.first { it.title == "K\u00f6ln Walk" }
        // downloadTracks reports how many tracks it stored, and exactly one is expected.
        assertEquals(1, vm.downloads().downloadTracks(listOf(song)))
        // Offline-only is switched on after the download, so the search can only be answered from
        // local data.
        vm.settingsStore.update { it.copy(offlineOnly = true) }
        // A lowercase partial word is used, so the offline search must match inside the title
        // regardless of case.
        vm.pendingSearchQuery.value = "walk"
        val scene = ImageComposeScene(1200, 900) { RenleVoDesktopTheme { app.renlevo.desktop.LibrarySceneContent(vm, app.renlevo.desktop.NavDestination.SEARCH, androidx.compose.runtime.mutableStateListOf()) } }
        fun texts() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        try {
            // return@runBlocking ends the test as a pass as soon as the title shows. If it never
            // shows within 200 tries, the fail below runs.
            repeat(200) { scene.render(); if ("K\u00f6ln Walk" in texts()) return@runBlocking; Thread.sleep(50) }
            fail(texts().toString())
        } finally {
            // The offline setting and the download are both undone so later tests see the server
            // normally.
            vm.settingsStore.update { it.copy(offlineOnly = false) }
            vm.downloads().deleteDownload(song.id)
            scene.close()
        }
    }
}
