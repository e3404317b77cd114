/*
 * Tests the playlist page and the Playlists grid. Four tests work against a live server session
 * through an AppController: saving details, leaving out public "genre:" playlists, the owner
 * filter, and drag reordering. Most tests render PlaylistDetailScene alone in an ImageComposeScene
 * with callbacks that record their calls. They find semantics nodes by text or content
 * description, then either invoke the node's action or send pointer events at its bounds. Server
 * tests name their playlists with System.nanoTime() so repeated runs do not collide, and they
 * delete them in finally. Scene tests close their scene in finally, and two of them read a
 * rendered pixel to tell whether a dialog is opaque.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.draw.drawWithContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.PlaylistOwnerSelection
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppController
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.PlaylistOwnerSelectionSave
import app.renlevo.desktop.mergePlaylists
import app.renlevo.desktop.movePlaylistTrack
import app.renlevo.desktop.togglePlaylistSelection
import app.renlevo.desktop.player.heldForTheRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The playlist page's inline editing against the test music server, and the Playlists grid's card menu. */
class PlaylistPageTest {
    /**
     * The same server and demo/demo account as the offline test; without the variable the tests
     * use a local server on port 4533.
     */
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"

    @Test
    fun editingSavesTheNameCommentAndPublicOnlyWhenOneChanged() = runBlocking {
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val api = assertNotNull(app.subsonicApi())
        // The playlist starts with the session's first song.
        val id = assertNotNull(api.createPlaylist("edit test ${System.nanoTime()}", listOf(app.songs.value.first().id)))
        try {
            // fetchPlaylistWithTracks returns a pair, and first is the playlist itself.
            val shown = api.fetchPlaylistWithTracks(id).first
            // Each call of onSave appends the name, so an empty list proves that nothing was sent.
            val saves = mutableListOf<String>()
            // As LibrarySceneContent hands the page its onSaveDetails.
            val onSave = { name: String, comment: String, public: Boolean ->
                saves += name
                runBlocking { api.updatePlaylistDetails(id, name, comment, public) }
            }
            // A blank name keeps the playlist's name, so nothing changed and nothing is sent.
            submitMix(shown, onSave, mutableStateOf("  "), mutableStateOf(shown.comment.orEmpty()), mutableStateOf(shown.isPublic ?: false))
            // The comment and public flag are passed back unchanged and the name is blank, so no
            // field differs and onSave must not run.
            assertEquals(emptyList(), saves)
            // The name and comment carry extra spaces, and the check below expects them saved
            // trimmed.
            submitMix(shown, onSave, mutableStateOf("Road Trip "), mutableStateOf(" Songs for the car "), mutableStateOf(true))
            // The playlist is read back from the server, so the check covers what was stored and
            // not just what was passed.
            val saved = api.fetchPlaylistWithTracks(id).first
            assertEquals(listOf("Road Trip", "Songs for the car", true), listOf(saved.name, saved.comment, saved.isPublic))
        } finally {
            api.deletePlaylist(id)
        }
    }

    @Test
    fun thePlaylistsListLeavesOutPublicGenreArtworkPlaylists() = runBlocking {
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val api = assertNotNull(app.subsonicApi())
        val song = listOf(app.songs.value.first().id)
        // One ordinary playlist and one whose name starts with "genre: ", which is made public
        // below.
        val shown = assertNotNull(api.createPlaylist("loader test ${System.nanoTime()}", song))
        val artwork = assertNotNull(api.createPlaylist("genre: Loader ${System.nanoTime()}", song))
        try {
            api.updatePlaylistDetails(artwork, isPublic = true)
            // The refresh comes after the update so the list reflects the playlist being public.
            app.refreshPlaylists()
            val ids = app.playlists.value.map { it.id }
            assertTrue(shown in ids)
            assertFalse(artwork in ids)
        } finally {
            listOf(shown, artwork).forEach { api.deletePlaylist(it) }
        }
    }

    @Test
    fun theOwnerFilterKeptForTheServerAndUserNarrowsTheList() = runBlocking {
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // These are local values that never reach the server, and each has one owner so the
        // filter's result can be compared directly.
        val mine = Playlist("a", "Road", owner = "demo")
        val theirs = Playlist("b", "Dinner", owner = "ann")
        val all = listOf(mine, theirs)
        try {
            // runSuspend stores the selection in the settings, which mergePlaylists then reads
            // with the server config; "Mine" keeps the playlist owned by the signed-in user demo.
            PlaylistOwnerSelectionSave(app, PlaylistOwnerSelection.MineSelection).runSuspend()
            assertEquals(listOf(mine), mergePlaylists(all, all, app.settingsStore.state.value, app.serverConfig().value))
            // The selection names "Ann" while the playlist's owner is "ann", so the expected
            // result requires owners to match regardless of case.
            PlaylistOwnerSelectionSave(app, PlaylistOwnerSelection.OwnerSelection("Ann")).runSuspend()
            assertEquals(listOf(theirs), mergePlaylists(all, all, app.settingsStore.state.value, app.serverConfig().value))
        } finally {
            // The selection goes back to All so later tests see the unfiltered list.
            PlaylistOwnerSelectionSave(app, PlaylistOwnerSelection.AllSelection).runSuspend()
        }
    }

    @Test
    fun aCardsMenuPlaysOrShufflesItsPlaylist() {
        val played = mutableListOf<String>()
        val playlist = Playlist("p1", "Evening")
        // As the Playlists scene's LazyPlaylistItems builds it: Play, Shuffle, no pinning.
        val menu = PlaylistContextMenu({ played += "play ${it.id}" }, { played += "shuffle ${it.id}" }, null, playlist, false)()
        // With the pin callback null the menu has only Play and Shuffle, in that order.
        assertEquals(listOf("Play", "Shuffle"), menu.map { it.label })
        // Each entry is clicked in menu order, so the recorded calls also check which callback
        // each entry is wired to.
        menu.forEach { it.onClick() }
        assertEquals(listOf("play p1", "shuffle p1"), played)
    }

    @Test
    fun aCardsPinToTopIsKeptInTheSettingsAndItsMenuThenUnpins() = runBlocking {
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        // The nanoTime id cannot be in the pinned set left by an earlier run, so the first menu
        // must offer pinning.
        val playlist = Playlist("pin-${System.nanoTime()}", "Evening")
        // As LibrarySceneContent hands the Playlists scene its onPin.
        val pin = { p: Playlist -> runBlocking { app.togglePlaylistSelection(p) } }
        // Pinned state is read from the settings each time, so the second menu is built from what
        // the first click saved.
        val pinned = { playlist.id in app.settingsStore.state.value.pinnedPlaylistIds }
        // With play and shuffle null the menu has a single entry, labelled by the current pinned
        // state; runBlocking in pin means the toggle has finished before pinned() is checked.
        PlaylistContextMenu(null, null, pin, playlist, pinned())().single().also { assertEquals("Pin to Top", it.label) }.onClick()
        assertTrue(pinned())
        PlaylistContextMenu(null, null, pin, playlist, pinned())().single().also { assertEquals("Unpin", it.label) }.onClick()
        assertFalse(pinned())
    }

    @Test
    fun thePagesPinToHomeKeepsClearOfTheSidebar() {
        val vm = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        // The back stack holds the playlist page, so it renders over the Playlists destination.
        val pages = androidx.compose.runtime.mutableStateListOf<app.renlevo.desktop.LibraryRoute>(app.renlevo.desktop.LibraryRoute.PlaylistD(Playlist("p1", "Day")))
        // The page as the window shows it, right of the sidebar's edge.
        val scene = ImageComposeScene(900, 600) { RenleVoDesktopTheme { app.renlevo.desktop.LibrarySceneContent(vm, app.renlevo.desktop.NavDestination.PLAYLISTS, pages) } }
        try {
            fun pin() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Pin to Home" } }
            // Up to 100 renders, 50 ms apart, until the button appears.
            for (i in 1..100) { scene.render(); if (pin() != null) break; Thread.sleep(50) }
            val pin = assertNotNull(pin())
            // A left edge of at least 8 means the button starts inside the page's padding and is
            // not cut off at the window's edge.
            assertTrue(pin.boundsInRoot.left >= 8f, "the button starts at the page's padding: ${pin.boundsInRoot}")
        } finally {
            scene.close()
        }
    }

    @Test
    fun aPageRowMarksThePlayingSongAndItsRemoveButtonInEditRemovesThatSong() {
        val removed = mutableListOf<List<Int>>()
        val tracks = listOf(Track("t1", "Morning"), Track("t2", "Noon"))
        val scene = ImageComposeScene(900, 900) {
            RenleVoDesktopTheme {
                // currentTrackId t2 with isPlaying true makes the second row the playing one.
                PlaylistDetailScene(Playlist("p1", "Day"), tracks, isLoading = false, loadError = null, onPlayAll = {}, onShuffleAll = {},
                    onTrackClick = { _, _ -> }, onRetry = {}, onRemoveTracks = { removed += it }, onSaveDetails = { _, _, _ -> }, currentTrackId = "t2", isPlaying = true)
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun described(text: String) = nodes().filter { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text) }
        try {
            scene.render()
            // Exactly one node is described as playing, which is the row for t2.
            assertEquals(1, described("Playing").size)
            // The rows' Remove buttons show while the page is edited.
            assertEquals(0, described("Remove from playlist").size)
            // The click goes through the semantics action, so no pointer event is needed to enter
            // edit mode.
            nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Edit" } }.config[SemanticsActions.OnClick].action!!.invoke()
            scene.render()
            // Sorting by top puts the buttons in row order, so index 1 is the Noon row.
            val removes = described("Remove from playlist").sortedBy { it.boundsInRoot.top }
            assertEquals(2, removes.size)
            removes[1].config[SemanticsActions.OnClick].action!!.invoke()
            // onRemoveTracks gets a list of row indexes, here only index 1.
            assertEquals(listOf(listOf(1)), removed)
        } finally {
            scene.close()
        }
    }

    @Test
    fun aRefreshThatFailedSaysSoWithRetryAndSelectingGivesEachRowItsTick() {
        var retried = 0
        val tracks = listOf(Track("t1", "Morning"), Track("t2", "Noon"))
        val scene = ImageComposeScene(900, 900) {
            RenleVoDesktopTheme {
                PlaylistDetailScene(Playlist("p1", "Day"), tracks, isLoading = false, loadError = null, onPlayAll = {}, onShuffleAll = {},
                    onTrackClick = { _, _ -> }, onRetry = {}, onRemoveTracks = {}, refreshError = "offline", onRefresh = { retried++ })
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun withText(text: String) = nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        // Each press is stamped 1000 ms after the last one, with its release 20 ms later, and the
        // scene is rendered at the same moment converted to nanoseconds.
        var time = 0L
        fun press(text: String) = withText(text).first().boundsInRoot.center.let { at ->
            time += 1_000
            scene.sendPointerEvent(PointerEventType.Press, at, timeMillis = time, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, at, timeMillis = time + 20, button = PointerButton.Primary)
            scene.render(time * 1_000_000)
        }
        try {
            scene.render()
            // The failure message shows even though loadError is null, because refreshError is
            // set.
            assertTrue(withText("Couldn't load these songs").isNotEmpty())
            press("Retry")
            assertEquals(1, retried)
            press("Select")
            // Descriptions ending in "elected" match both "Selected" and "Not selected"; after
            // Select, each of the two rows must show an unticked mark.
            assertEquals(listOf("Not selected", "Not selected"), nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.singleOrNull() }
                .filter { it.endsWith("elected") })
        } finally {
            scene.close()
        }
    }

    @Test
    fun thePagesTitleChipSortsItsSongsAndItsFilterSaysWhenNoneMatch() {
        val sorted = mutableListOf<app.renlevo.android.model.SortOrder>()
        // The tracks are given out of title order, so a sorted page must move them.
        val tracks = listOf(Track("t1", "Noon"), Track("t2", "Morning"), Track("t3", "Dusk"))
        val scene = ImageComposeScene(900, 900) {
            RenleVoDesktopTheme {
                PlaylistDetailScene(Playlist("p1", "Day"), tracks, isLoading = false, loadError = null, onPlayAll = {}, onShuffleAll = {},
                    onTrackClick = { _, _ -> }, onRetry = {}, onSortChange = { sorted += it })
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun withText(text: String) = nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        try {
            scene.render()
            // Several nodes may read "Title"; the first one with a click action is the chip.
            withText("Title").first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
            scene.render()
            assertEquals(listOf(app.renlevo.android.model.SortOrder.TITLE), sorted)
            // The page itself reorders its rows, since onSortChange only records the call; the
            // titles sorted by their rows' tops must come out alphabetical.
            assertEquals(listOf("Dusk", "Morning", "Noon"), listOf("Noon", "Morning", "Dusk").sortedBy { withText(it).single().boundsInRoot.top })
            // The filter is the only node that takes text input.
            nodes().single { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString("zzz"))
            scene.render()
            // The message quotes the filter in curly quotes, and no row matches, so Noon
            // disappears.
            assertTrue(withText("No matches for \u201czzz\u201d").isNotEmpty() && withText("Noon").isEmpty())
        } finally {
            scene.close()
        }
    }

    @Test
    fun aPageRowsMenuActsOnThatSong() {
        val queued = mutableListOf<String>()
        val removed = mutableListOf<List<Int>>()
        val tracks = listOf(Track("t1", "Morning"), Track("t2", "Noon"))
        val scene = ImageComposeScene(900, 900) {
            RenleVoDesktopTheme {
                PlaylistDetailScene(Playlist("p1", "Day"), tracks, isLoading = false, loadError = null, onPlayAll = {}, onShuffleAll = {},
                    onTrackClick = { _, _ -> }, onRetry = {}, onRemoveTracks = { removed += it }, onQueueTrack = { queued += it.id })
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun withText(text: String) = nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        // A secondary-button press on the row opens its menu, and a plain press on the entry picks
        // it; the scene is rendered after each so the menu and its result show.
        fun menuOn(title: String, entry: String) {
            val at = withText(title).boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
            scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Secondary)
            scene.render()
            val item = withText(entry).boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, item)
            scene.sendPointerEvent(PointerEventType.Release, item)
            scene.render()
        }
        try {
            scene.render()
            // Noon is the second track, so the menu must act on t2.
            menuOn("Noon", "Add to Queue")
            assertEquals(listOf("t2"), queued)
            // Through the menu, removal reports index 1 as the edit mode's button does.
            menuOn("Noon", "Remove from Playlist")
            assertEquals(listOf(listOf(1)), removed)
        } finally {
            scene.close()
        }
    }

    @Test
    fun thePagesMenuQueuesThePlaylistInItsShownOrder() {
        val calls = mutableListOf<String>()
        val tracks = listOf(Track("t1", "Noon"), Track("t2", "Morning"))
        val scene = ImageComposeScene(900, 900) {
            RenleVoDesktopTheme {
                // The tracks are given as Noon then Morning, so the expected "Morning, Noon" order
                // comes only from the page's own title sort.
                PlaylistDetailScene(Playlist("p1", "Day"), tracks, isLoading = false, loadError = null, onPlayAll = {}, onShuffleAll = {},
                    onTrackClick = { _, _ -> }, onRetry = {}, onSortChange = {},
                    onPlayNextAll = { calls += "next " + it.joinToString { t -> t.title } }, onQueueAll = { calls += "queue " + it.joinToString { t -> t.title } })
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun withText(text: String) = nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        fun press(at: androidx.compose.ui.geometry.Offset) {
            scene.sendPointerEvent(PointerEventType.Press, at)
            scene.sendPointerEvent(PointerEventType.Release, at)
            scene.render()
        }
        try {
            scene.render()
            // The Title chip is clicked first so the shown order differs from the given one.
            nodes().first { n -> SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Title" } }
                .config[SemanticsActions.OnClick].action!!.invoke()
            scene.render()
            for (entry in listOf("Play Playlist Next", "Add Playlist to Queue")) {
                // The More options menu is opened again for each entry, and each entry gets one
                // press.
                press(nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("More options") }.boundsInRoot.center)
                press(withText(entry).boundsInRoot.center)
            }
            // Both callbacks must get the tracks in the order shown on the page, not the given
            // order.
            assertEquals(listOf("next Morning, Noon", "queue Morning, Noon"), calls)
        } finally {
            scene.close()
        }
    }

    @Test
    fun theRenameChipAsksForTheNameOnAnOpaqueDialog() {
        val renamed = mutableListOf<String>()
        val scene = ImageComposeScene(900, 900) {
            RenleVoDesktopTheme {
                // A bright page under the dialog, which must not show through it.
                PlaylistDetailScene(Playlist("p1", "Day"), listOf(Track("t1", "Noon")), isLoading = false, loadError = null, onPlayAll = {}, onShuffleAll = {},
                    onTrackClick = { _, _ -> }, onRetry = {}, onRename = { renamed += it },
                    modifier = androidx.compose.ui.Modifier.drawWithContent { drawContent(); drawRect(androidx.compose.ui.graphics.Color.Red) })
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun withText(text: String) = nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        try {
            scene.render()
            val chip = withText("Rename").single()
            chip.config[SemanticsActions.OnClick].action!!.invoke()
            scene.render()
            // The dialog's title shows once the chip is clicked.
            assertEquals(1, withText("Rename Playlist").size)
            // The dialog sits at the middle of the window.
            // Once it has faded in.
            scene.render(1_000_000_000L)
            // The scene is rendered at 3 s, after the fade, and the pixel read is the window's
            // middle at 450,450.
            val pixel = org.jetbrains.skia.Bitmap.makeFromImage(scene.render(3_000_000_000L)).getColor(450, 450)
            // The pixel is ARGB, so these are its red and green channels; the red layer alone
            // gives 255 − 0 = 255, while an opaque dialog keeps the difference under 60.
            assertTrue((pixel shr 16 and 0xFF) - (pixel shr 8 and 0xFF) < 60, "the dialog shows the page through it: ${Integer.toHexString(pixel)}")
            // The name field is the text field that starts with the playlist's current name,
            // "Day".
            nodes().single { SemanticsActions.SetText in it.config && it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Day" }
                .config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString("Dusk"))
            scene.render()
            // The dialog's confirm button also reads "Rename"; it is told apart from the chip by
            // its different bounds and its click action.
            withText("Rename").single { it.boundsInRoot != chip.boundsInRoot && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
            assertEquals(listOf("Dusk"), renamed)
        } finally {
            scene.close()
        }
    }

    @Test
    fun editsBegunAfterThePlaylistLoadedAreSavedWhenThePageLeavesInEditMode() {
        val saves = mutableListOf<String>()
        val playlist = mutableStateOf<Playlist?>(null)
        val scene = ImageComposeScene(900, 900) {
            RenleVoDesktopTheme {
                // While the playlist is null the page shows as loading, so the edit state starts
                // before there is a name to edit.
                PlaylistDetailScene(playlist.value, listOf(Track("t1", "Noon")), isLoading = playlist.value == null, loadError = null, onPlayAll = {}, onShuffleAll = {},
                    onTrackClick = { _, _ -> }, onRetry = {}, onSaveDetails = { name, _, _ -> saves += name })
            }
        }
        scene.render()
        // The playlist arrives after the first frame, as a load would deliver it.
        playlist.value = Playlist("p1", "Day")
        scene.render()
        scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            .first { n -> SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Edit" } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        scene.render()
        // The scene is closed while still in edit mode, and the test expects the loaded name to
        // have been saved as the page left.
        scene.close()
        assertEquals(listOf("Day"), saves)
    }

    @Test
    fun aDownloadedPlaylistsHeaderAsksBeforeItRemovesTheDownloads() {
        val removed = mutableListOf<Unit>()
        val tracks = listOf(Track("t1", "Noon"), Track("t2", "Dusk"))
        val scene = ImageComposeScene(900, 900) {
            RenleVoDesktopTheme {
                // As LibrarySceneContent hands it: the downloaded songs' ids are the rows' pinned ids.
                PlaylistDetailScene(Playlist("p1", "Day"), tracks, isLoading = false, loadError = null, downloadedCount = 2, onDownloadAll = {},
                    onRemoveDownloads = { removed += Unit }, pinnedIds = setOf("t1", "t2"), onPlayAll = {}, onShuffleAll = {}, onTrackClick = { _, _ -> }, onRetry = {})
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun press(at: androidx.compose.ui.geometry.Offset) {
            scene.sendPointerEvent(PointerEventType.Press, at)
            scene.sendPointerEvent(PointerEventType.Release, at)
            scene.render()
        }
        try {
            scene.render()
            // The header's, above the rows' own marks.
            press(nodes().filter { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Downloaded") }.minBy { it.boundsInRoot.top }.boundsInRoot.center)
            // The header press must open a confirmation, and its Remove button is the only
            // clickable node with that text; onRemoveDownloads is expected only after that click.
            nodes().single { node -> SemanticsActions.OnClick in node.config && node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Remove" } }
                .config[SemanticsActions.OnClick].action!!.invoke()
            assertEquals(1, removed.size)
        } finally {
            scene.close()
        }
    }
    @Test
    fun aSongDraggedByItsHandleKeepsItsNewPlaceOnTheServer() = runBlocking {
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val api = assertNotNull(app.subsonicApi())
        // Titles are made distinct so each row can be found by its title.
        val ids = app.songs.value.distinctBy { it.title }.take(3).map { it.id }
        val id = assertNotNull(api.createPlaylist("move test ${System.nanoTime()}", ids))
        try {
            val (playlist, songs) = api.fetchPlaylistWithTracks(id)
            // movePlaylistTrack is handed this state along with the app and playlist, and the
            // scene renders the songs from it.
            val state = mutableStateOf(songs)
            val scene = ImageComposeScene(900, 900) {
                RenleVoDesktopTheme {
                    // As LibrarySceneContent hands the page its onMoveTrack.
                    PlaylistDetailScene(playlist, state.value, isLoading = false, loadError = null, onPlayAll = {}, onShuffleAll = {}, onTrackClick = { _, _ -> }, onRetry = {},
                        onMoveTrack = { from, to -> runBlocking { movePlaylistTrack(app, playlist, state, from, to) } })
                }
            }
            fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            fun top(title: String) = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == title } }.boundsInRoot
            try {
                scene.render()
                // The row pitch is the distance between the first two rows' tops, and the drag
                // below moves twice that.
                val row = top(songs[1].title).top - top(songs[0].title).top
                // The handle shows on the hovered row; dragged two rows down, the first song goes last.
                scene.sendPointerEvent(PointerEventType.Move, top(songs[0].title).center)
                scene.render()
                // The drag handle appears only once the pointer hovers the row, which is why the
                // Move event comes first.
                val at = nodes().single { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Drag to reorder") }.boundsInRoot.center
                val held = PointerButtons(isPrimaryPressed = true)
                scene.sendPointerEvent(PointerEventType.Press, at, buttons = held, button = PointerButton.Primary)
                // Ten steps with the primary button held, ending 2 × row below the start, so the
                // first song passes both others.
                for (step in 1..10) { scene.sendPointerEvent(PointerEventType.Move, at.copy(y = at.y + 2 * row * step / 10), buttons = held); scene.render() }
                scene.sendPointerEvent(PointerEventType.Release, at.copy(y = at.y + 2 * row), button = PointerButton.Primary)
                scene.render()
                // The new order is read back from the server: songs 1 and 2 move up and song 0
                // goes last.
                assertEquals(listOf(ids[1], ids[2], ids[0]), api.fetchPlaylistWithTracks(id).second.map { it.id })
            } finally {
                scene.close()
            }
        } finally {
            api.deletePlaylist(id)
        }
    }

    @Test
    fun thePageSaysHowManySongsCouldNotBeReadAndReadsAgainOnAClick() {
        var retried = 0
        val scene = ImageComposeScene(900, 900) {
            RenleVoDesktopTheme {
                // As LibrarySceneContent hands it the load's undecodable count.
                PlaylistDetailScene(Playlist("p1", "Day"), listOf(Track("t1", "Noon")), isLoading = false, loadError = null, onPlayAll = {}, onShuffleAll = {},
                    onTrackClick = { _, _ -> }, onRetry = { retried++ }, unreadTracksCount = 2)
            }
        }
        try {
            scene.render()
            val strip = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                .single { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "2 songs in this playlist could not be read and are not shown." } }
            // Pressing the strip calls onRetry with no render in between, and retried counts the
            // call.
            scene.sendPointerEvent(PointerEventType.Press, strip.boundsInRoot.center)
            scene.sendPointerEvent(PointerEventType.Release, strip.boundsInRoot.center)
            assertEquals(1, retried)
        } finally {
            scene.close()
        }
    }

    @Test
    fun anInfoDialogHidesThePageUnderIt() {
        val scene = ImageComposeScene(900, 900) {
            RenleVoDesktopTheme {
                // A bright page under the dialog, as the Rockbox page's task messages open over it.
                androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.fillMaxSize().drawWithContent { drawRect(androidx.compose.ui.graphics.Color.Red) })
                // Without a dialog the pixel below would be pure red and the check would fail.
                InfoDialog("Copied", "12 songs were copied to the player.", "Close", {}, {})
            }
        }
        try {
            scene.render()
            // The 1 s and 3 s frames let the dialog finish fading in before the pixel is read.
            scene.render(1_000_000_000L)
            val pixel = org.jetbrains.skia.Bitmap.makeFromImage(scene.render(3_000_000_000L)).getColor(450, 450)
            assertTrue((pixel shr 16 and 0xFF) - (pixel shr 8 and 0xFF) < 60, "the dialog shows the page through it: ${Integer.toHexString(pixel)}")
        } finally {
            scene.close()
        }
    }
}
