/*
 * Tests of the menus, rows and tiles across the library pages. Some call the menu and layout
 * builders directly and check the `MenuEntry` lists or values they return; others render a
 * composable in an `ImageComposeScene`, locate nodes by text or content description, and click
 * them either with the `press` helper at the end of the file or by invoking a node's click action.
 * Tests built on `AppController` sign in to the server at `server`, poll with short delays for
 * asynchronous results, and cancel their scope at the end. The tests that change saved settings
 * put the old value back and wait until it is read back.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.ImageComposeScene
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.api.StarKind
import app.renlevo.android.model.Album
import app.renlevo.android.model.AccessoryKind
import app.renlevo.android.model.ArtistCredit
import app.renlevo.android.model.ExclusionScope
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.SongMenuAction
import app.renlevo.android.model.SongMenuLayout
import app.renlevo.android.model.SongMenuTarget
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SourcePreference
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackRowAccessories
import app.renlevo.android.model.TrackRowLayout
import app.renlevo.desktop.AppController
import app.renlevo.desktop.SetAutoMixSourceRef
import app.renlevo.desktop.data.SettingsStore
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.LocalSummaryStyle
import app.renlevo.android.model.DetailLevel
import app.renlevo.desktop.artistSongsMixer
import app.renlevo.desktop.genreGroup
import app.renlevo.desktop.player.heldForTheRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.assertNull

/** The menus of rows and tiles, the AutoMix source menu, an artist tile's Snooze and the genre filter of an album page. */
class RowsMenusAndCellsTest {
    /**
     * The music server the signed-in tests use: RENLEVO_TEST_SERVER when it is set, else a local
     * default.
     */
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    /**
     * Asserts that an entry is a checkable row and returns it as one, so that mapping a menu over
     * it fails on any other kind of entry.
     */
    private fun Checkable(entry: MenuEntry) = assertIs<MenuEntry.Checkable>(entry)

    @Test
    fun aMenuDropsDeadDividersAndSectionsAndTicksTheCurrentRating() {
        val play = MenuEntry.Item("Play") {}
        val dead = listOf(MenuEntry.Divider, play, MenuEntry.Divider, MenuEntry.Divider, MenuEntry.Section("More"), MenuEntry.Divider)
        // A leading divider, repeated dividers, a section with nothing under it and a trailing
        // divider are all expected to go, leaving only Play.
        assertEquals(listOf(play), tidyEntries(dead))
        // A rating of 3. The rows run from 5 down to 0, with "1 star" in the singular.
        val stars = starRatingEntries(3) {}.map(::Checkable)
        assertEquals(listOf("5 stars", "4 stars", "3 stars", "2 stars", "1 star", "0 stars"), stars.map { it.label })
        // Exactly one row is ticked: the current rating.
        assertEquals(listOf("3 stars"), stars.filter { it.checked }.map { it.label })
    }

    @Test
    fun showArtistIsOneItemForOneArtistAndASubmenuOfNamesForSeveral() {
        val opened = mutableListOf<String>()
        // A track with neither an artist id nor credits gets no entry at all.
        assertNull(artistEntry(Track("t", "Song")) { opened += it })
        // One artist id gives a plain item; clicking it opens "a1".
        assertIs<MenuEntry.Item>(artistEntry(Track("t", "Song", artistId = "a1")) { opened += it }).onClick()
        val duet = Track("t", "Song", credits = listOf(ArtistCredit("Ann", "a1"), ArtistCredit("Bob", "b2")))
        // Two credits give a submenu with one item per credit, in credit order.
        val names = assertIs<MenuEntry.Submenu>(artistEntry(duet) { opened += it }).entries.map { assertIs<MenuEntry.Item>(it) }
        assertEquals(listOf("Ann", "Bob"), names.map { it.label })
        names[1].onClick()
        // "a1" comes from the single-artist click above, and "b2" from the second name in the
        // submenu.
        assertEquals(listOf("a1", "b2"), opened)
    }

    @Test
    fun theAutoMixSourceMenuTicksTheSourceAndSavesAnotherPick() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        // As the window's Up Next panel hands it on.
        val selector = SourceSelector({ app.settingsStore.state.value.autoMixSource }, SetAutoMixSourceRef(app))
        // Kept so the pick can be undone at the end.
        val before = selector.selected()
        val menu = buildSourceMenu(selector)
        assertEquals("AutoMix seeds from", menu.label)
        val rows = menu.entries.map(::Checkable)
        // Exactly one row is ticked, and it is the current source.
        assertEquals(listOf(seedSourceLabel(before)), rows.filter { it.checked }.map { it.label })
        // Any other source will do; the first one that differs is taken.
        val other = SourcePreference.entries.first { it != before }
        rows.first { it.label == seedSourceLabel(other) }.onClick()
        // Kept in settings.json: a restart's store reads the pick back.
        withTimeout(5_000) { while (SettingsStore().state.value.autoMixSource != other) delay(20) }
        // The original source is put back and the test waits for it to be saved, so reruns start
        // from the same place.
        app.setAutoMixSource(before)
        withTimeout(5_000) { while (SettingsStore().state.value.autoMixSource != before) delay(20) }
        scope.cancel()
    }

    @Test
    fun anArtistTileSnoozesTheArtistAndTakesTheSnoozeBack() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // `first` throws if the server reports no artists.
        val artist = app.artists.value.first()
        // The entry the artist tile's menu (ArtistGridItemContent) adds.
        fun snooze() = assertNotNull(ShuffleContextMenu.createMenuEntry(ExclusionScope.ARTIST, artist.id, artist.name))
        val before = snooze().label
        snooze().onClick()
        // After one click the label must change, because the artist is now snoozed.
        assertNotEquals(before, snooze().label)
        snooze().onClick()
        // A second click takes the snooze back, and the label returns to what it was.
        assertEquals(before, snooze().label)
        scope.cancel()
    }

    @Test
    fun aSinglesRowMenuActsOnTheSelectionThatHoldsTheRow() {
        val singles = listOf(Track("1", "One"), Track("2", "Two"), Track("3", "Three"))
        val selection = SongListSelectionState<String>()
        // Every row's own menu holds a single "Only <title>" item, so the tests can tell a row's
        // own menu from the shared menu of a selection.
        val rowMenu = { track: Track, _: () -> Unit -> listOf<MenuEntry>(MenuEntry.Item("Only ${track.title}") {}) }
        // As SinglesItemsContent builds a row's menu: Ctrl-clicks on two rows (TrackMenuClickHandler), then the menu.
        fun menu(track: Track) = TrackChoicesLoader(selectedTracksFor(selection, track, singles), rowMenu, track) {}()
        // A toggle click on One alone leaves a one-song selection, so its menu is still One's own.
        TrackMenuClickHandler(selection, singles[0], singles)(SelectionMode.TOGGLE)
        assertEquals(listOf("Only One"), menu(singles[0]).map { (it as MenuEntry.Item).label })
        TrackMenuClickHandler(selection, singles[2], singles)(SelectionMode.TOGGLE)
        // After Three is toggled in as well, two songs are selected, and the menu of a row inside
        // the selection must be the shared one, with no per-row item.
        assertTrue(menu(singles[0]).none { it is MenuEntry.Item && it.label.startsWith("Only") }, "the shared menu of the two")
        // Two is not in the selection, so its menu stays its own.
        assertEquals(listOf("Only Two"), menu(singles[1]).map { (it as MenuEntry.Item).label })
    }

    @Test
    fun aSinglesOwnMenuPlaysTheSongNextQueuesItRatesItAndSwitchesItsFavorite() {
        val song = Track("s1", "Single", albumId = "al1")
        val done = mutableListOf<String>()
        // As Recently Released builds a single's own menu: TrackMenuFactory over SongRow.buildTrackMenu.
        fun menu(stars: app.renlevo.android.model.FavoriteIds) = TrackMenuFactory(listOf(song), null, null, stars.ids, song, stars, emptyMap(),
            onTrackPlay = { done += "play ${it.id}" }, onQueueTrack = { done += "queue ${it.id}" }, onTrackInfoClick = {}, onSelectTrack = {}, onRemove = {},
            onAddToPlaylist = { done += "playlist ${it.id}" }, onShare = {}, onRating = { t, r -> done += "rate ${t.id} $r" }, onDownload = null,
            onEdit = null, onDelete = null, onShowAlbum = { done += "album ${it.albumId}" }, onShowArtist = null, onStar = { done += "star ${it.id}" },
            onTitleChange = null, onCredit = null, onHide = null, queue = listOf(song), index = 0, onIndexedAction = { i, tracks -> done += "next ${tracks[i].id}" }).buildMenu()
        // Menu items are keyed by label; `getValue` below fails if one is missing.
        val entries = menu(app.renlevo.android.model.FavoriteIds()).filterIsInstance<MenuEntry.Item>().associateBy { it.label }
        listOf("Play Next", "Add to Queue", "Add to Favorites").forEach { entries.getValue(it).onClick() }
        // With the favorite switch already pending true for s1, the item reads "Remove from
        // Favorites"; it reaches the same `onStar` callback.
        menu(app.renlevo.android.model.FavoriteIds().copy(pending = mapOf("s1" to true))).filterIsInstance<MenuEntry.Item>().single { it.label == "Remove from Favorites" }.onClick()
        val rate = menu(app.renlevo.android.model.FavoriteIds()).filterIsInstance<MenuEntry.Submenu>().single { it.label == "Rate" }
        // The four-star item gives rating 4.
        rate.entries.filterIsInstance<MenuEntry.Item>().first { it.label == "★★★★" }.onClick()
        // Play Next goes through `onIndexedAction` with the one-song queue at index 0, hence "next
        // s1". Both favorite clicks go through `onStar`, and Play itself is never pressed.
        assertEquals(listOf("next s1", "queue s1", "star s1", "star s1", "rate s1 4"), done)
    }

    @Test
    fun anAlbumOpenedFromAGenreKeepsToItsSongsUntilShowFullAlbum() {
        val songs = listOf(Track("1", "One", genre = "Jazz"), Track("2", "Two", genre = "Blues"), Track("3", "Three", genres = listOf("jazz")))
        // Song 3 matches through its `genres` list in lower case, so the test expects genre
        // matching to check both fields and to ignore case; song 2 (Blues) is left out.
        val only = genreGroup(songs, "Jazz", onlyGenre = true)
        assertEquals(listOf("1", "3"), only.items.map { it.id })
        val strip = assertIs<GenreFilterStrip>(GenreFilterStrip.forFullAlbum(only) {})
        // The strip offers the full album and reports 2 of 3 songs in the genre.
        assertEquals("Show Full Album" to (2 to 3), strip.toggleLabel to strip.counts)
        val full = genreGroup(songs, "Jazz", onlyGenre = false)
        assertEquals(3, full.items.size)
        // When the full album is shown, the toggle offers narrowing back to the genre.
        assertEquals("Show Only Jazz", GenreFilterStrip.forFullAlbum(full) {}?.toggleLabel)
        // All songs of one genre, or none: nothing to narrow.
        assertNull(GenreFilterStrip.forFullAlbum(genreGroup(songs.take(1), "Jazz", true)) {})
        // There is no strip when the genre covers every song (the one-song album) or when no genre
        // is given.
        assertNull(GenreFilterStrip.forFullAlbum(genreGroup(songs, null, true)) {})
        // As the album page opened from a genre joins them: the filter bar's pill switches to the full album.
        var onlyGenre by androidx.compose.runtime.mutableStateOf(true)
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme {
                val group = genreGroup(songs, "Jazz", onlyGenre)
                AlbumPage(Album("a1", "Split"), group.items, null, { _, _ -> }, {}, {}, {}, isFavorite = false, onToggleFavorite = {},
                    onArtistClick = null, genreFilter = GenreFilterStrip.forFullAlbum(group) { onlyGenre = !onlyGenre })
            }
        }
        try {
            scene.render()
            // At first only the Jazz songs are listed, so the Blues song "Two" is absent.
            assertNull(scene.withText("Two"))
            // Pressing the pill shows "Two", and the label flips to the narrowing choice.
            scene.press(assertNotNull(scene.withText("Show Full Album")).boundsInRoot.center)
            assertNotNull(scene.withText("Two"))
            assertNotNull(scene.withText("Show Only Jazz"))
        } finally {
            scene.close()
        }
    }

    @Test
    fun anArtistSongRowShowsItsStarAndPlaysNextAndLeavesTheQueue() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // An empty query for up to three songs; the destructuring on the next line needs at least
        // two songs.
        val songs = assertNotNull(app.currentApi).search("", songCount = 3).tracks
        // The song starred and unstarred below is `first`, and `second` is the one queued and
        // removed.
        val (first, second) = songs
        // As the artist page hands ArtistTrackRowContent its resolver (LibrarySceneContent's artistSongsMixer).
        fun mixer() = artistSongsMixer(app, app.trackStarsState.value, app.player.state.value.queue, songs)
        // A song starred on the server shows its star once the stars are read (as at sign-in).
        val api = assertNotNull(app.currentApi)
        runCatching { api.starItems(first.id) }  // supysonic refuses a second star
        // The stars are read again from the server, so the change made just above shows.
        app.refreshStarred()
        assertTrue(mixer().starredStates().isStarred(first.id, false), "the star as the server keeps it")
        // The star is removed on the server, and after the refresh the row must no longer report
        // one.
        api.unstarItems(first.id, StarKind.SONG)
        app.refreshStarred()
        assertTrue(!mixer().starredStates().isStarred(first.id, true))
        // The queue starts as just `first`, so the end state can be compared exactly.
        app.playTracks(listOf(first))
        // The action must exist for a song row, and it is called with `second`.
        assertNotNull(mixer().playNextAction())(second)
        // Queue changes arrive asynchronously, so the test polls every 20 ms for up to 5 s; the
        // mixer is rebuilt on each pass.
        withTimeout(5_000) { while (second.id !in mixer().queuedTrackIds()) delay(20) }
        assertNotNull(mixer().removeFromQueueAction())(second)
        withTimeout(5_000) { while (second.id in mixer().queuedTrackIds()) delay(20) }
        // After removal, only the song played at the start remains.
        assertEquals(listOf(first.id), app.player.state.value.queue.map { it.id })
        scope.cancel()
    }

    @Test
    fun anArtistsPopularRowMarksTheSongThatPlays() {
        val songs = listOf(Track("t1", "Slack Water"), Track("t2", "Undertow"))
        val scene = ImageComposeScene(1200, 900) {
            RenleVoDesktopTheme {
                ArtistPage(app.renlevo.android.model.Artist("ar1", "The Sine Waves"), emptyList(), emptyList(), songs, emptyList(),
                    {}, {}, {}, {}, { _, _ -> }, {}, {}, {}, false, {}, currentTrackId = "t2")
            }
        }
        // The title's layout result is fetched through its text-layout action, and the test
        // compares the colour of the style it was laid out with.
        fun colorOf(title: String) = mutableListOf<androidx.compose.ui.text.TextLayoutResult>().also { results ->
            scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }.first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty()
                .any { it.text == title } }.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
        }.single().layoutInput.style.color
        try {
            scene.render()
            // t2 is passed as the current track, so its title must be drawn in a different colour
            // from t1's.
            assertNotEquals(colorOf("Slack Water"), colorOf("Undertow"), "the playing song's title in the accent")
        } finally {
            scene.close()
        }
    }

    @Test
    fun anArtistsSongsPageWithNoneSaysNoSongs(): Unit = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val vm = AppController(scope).also(heldForTheRun::add)
        assertTrue(vm.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // `first` throws if the server has no artist named "Square Circle".
        val artist = assertNotNull(vm.currentApi).fetchArtists(null).first { it.name == "Square Circle" }
        // Its Appears On songs, as the artist page's Songs button opens them; the songs table would page the library's songs.
        val pages = androidx.compose.runtime.mutableStateListOf<app.renlevo.desktop.LibraryRoute>(app.renlevo.desktop.LibraryRoute.ArtistAppearsOnSongsD(artist))
        val scene = ImageComposeScene(1200, 900) { RenleVoDesktopTheme { app.renlevo.desktop.LibrarySceneContent(vm, app.renlevo.desktop.NavDestination.ARTISTS, pages) } }
        try {
            // Up to 100 frames, 50 ms apart, until the empty-state text appears; `any` stops at
            // the first frame that shows it.
            assertTrue((1..100).any { scene.render(); Thread.sleep(50); scene.withText("No songs") != null })
        } finally {
            scene.close()
            scope.cancel()
        }
    }

    @Test
    fun theSongsTablesRowsSelectOnAClickExtendWithShiftAndTheMenuActsOnTheSelection() {
        val songs = listOf(Track("t1", "Alpha"), Track("t2", "Beta"), Track("t3", "Gamma"))
        val state = SongsTableState()
        val played = mutableListOf<List<Track>>()
        val queued = mutableListOf<List<Track>>()
        // Play records the list it was given, and Add to Queue records the songs, so each menu
        // action can be checked for the songs it acted on.
        val scene = ImageComposeScene(1200, 900) { RenleVoDesktopTheme { SongsTable(songs, state, { list, _ -> played += list }, {}, onAddToQueue = { queued += it }, selectable = true) } }
        // A click is told from a double click once the double-click wait is over.
        fun click(title: String, shift: Boolean = false, expected: Set<String>) {
            // Each click lands on the centre of the row's title text, with Shift held when `shift`
            // is set.
            val at = assertNotNull(scene.withText(title)).boundsInRoot.center
            val keys = androidx.compose.ui.input.pointer.PointerKeyboardModifiers(isShiftPressed = shift)
            scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Press, at, keyboardModifiers = keys,
                buttons = androidx.compose.ui.input.pointer.PointerButtons(isPrimaryPressed = true), button = androidx.compose.ui.input.pointer.PointerButton.Primary)
            scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Release, at, keyboardModifiers = keys, button = androidx.compose.ui.input.pointer.PointerButton.Primary)
            // Up to 60 checks 25 ms apart (about 1.5 s) for the selection to settle before the
            // assertion.
            repeat(60) { if (state.songPage.ids != expected) { Thread.sleep(25); scene.render() } }
            assertEquals(expected, state.songPage.ids)
        }
        try {
            scene.render()
            click("Alpha", expected = setOf("t1"))
            // A Shift-click on Gamma extends the selection from Alpha across Beta to Gamma.
            click("Gamma", shift = true, expected = setOf("t1", "t2", "t3"))
            // A right-click on Beta, which is inside the selection, opens the menu for all three
            // songs.
            scene.press(assertNotNull(scene.withText("Beta")).boundsInRoot.center, secondary = true)
            scene.press(assertNotNull(scene.withText("Play")).boundsInRoot.center)
            // Play receives the whole selection, in table order.
            assertEquals(listOf(songs), played)
            // A plain click replaces the selection with Beta alone.
            click("Beta", expected = setOf("t2"))
            scene.press(assertNotNull(scene.withText("Gamma")).boundsInRoot.center, secondary = true)
            scene.press(assertNotNull(scene.withText("Add to Queue")).boundsInRoot.center)
            // Gamma lies outside the selection, so its menu acts on Gamma alone.
            assertEquals(listOf(listOf(songs[2])), queued)
        } finally {
            scene.close()
        }
    }

    @Test
    fun theSongMenuSheetsLayoutOrdersAndHidesTheSongsTablesMenu() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val vm = AppController(scope).also(heldForTheRun::add)
        val before = vm.settingsStore.state.value.songMenu
        // The controller is started so that the saved song-menu layout reaches
        // `SongMenuLayoutState`, where the menu builder reads it.
        vm.start()
        // As the Song menu sheet saves it: Add to Queue moved first, Play Next hidden.
        val layout = SongMenuLayout.Default.moveAction(SongMenuAction.ADD_TO_QUEUE, 0, SongMenuTarget.DESKTOP).copy(hidden = setOf(SongMenuAction.PLAY_NEXT))
        // Add to Queue is moved to position 0 for the desktop, and Play Next is hidden.
        try {
            vm.settingsStore.update { it.copy(songMenu = layout) }
            // The test waits until the new layout has reached the global filter, because
            // `buildTrackMenu` reads that filter and not the store.
            withTimeout(5_000) { while (SongMenuLayoutState.filter != layout) delay(20) }
            val labels = buildTrackMenu(listOf(Track("t1", "Song")), {}, onPlayNext = {}, onAddToQueue = {}).filterIsInstance<MenuEntry.Item>().map { it.label }
            assertEquals("Add to Queue", labels.first())
            // Hiding removes only Play Next; Play stays in the menu.
            assertTrue("Play Next" !in labels && "Play" in labels)
        } finally {
            // The original layout is put back and the test waits until the filter shows it, so
            // other tests see the default menu again.
            vm.settingsStore.update { it.copy(songMenu = before) }
            withTimeout(5_000) { while (SongMenuLayoutState.filter != before) delay(20) }
            scope.cancel()
        }
    }

    @Test
    fun aSongsInfoPanelShowsTheSampleRateItIsHanded() {
        // The rate is shown as a plain number followed by " Hz".
        val scene = ImageComposeScene(900, 900) { RenleVoDesktopTheme { TrackInfoPanel(Track("t1", "Undertow"), {}, sampleRate = 96000) } }
        try {
            scene.render()
            assertNotNull(scene.withText("96000 Hz"))
        } finally {
            scene.close()
        }
    }

    @Test
    fun theSongMenuSheetsEditorRowsHideAnActionAndMoveOneDown() {
        // As Settings, Appearance, Edit the song menu… shows it: a press of Play Next's eye, or of its Move Down, hands on the new layout.
        fun pressed(description: String): SongMenuLayout {
            // Each call builds a fresh sheet on the default layout and records the layouts it
            // hands on.
            val changes = mutableListOf<SongMenuLayout>()
            val scene = ImageComposeScene(900, 900) { RenleVoDesktopTheme { SongMenuSheet(SongMenuLayout.Default, { changes += it }, {}) } }
            // Descriptions are matched by substring in the merged tree.
            fun described(text: String) = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                .filter { text in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            try {
                scene.render()
                // The row of Play Next is found through its hide button.
                val row = described("Hide Play Next from the song menu").single().boundsInRoot.center.y
                // Among all controls with the given description, the one whose centre is nearest
                // to that row's height is pressed. That picks Play Next's own Move Down from the
                // Move Down buttons of every row.
                scene.press(described(description).minBy { kotlin.math.abs(it.boundsInRoot.center.y - row) }.boundsInRoot.center)
                // `single` fails unless exactly one new layout was handed on.
                return changes.single()
            } finally {
                scene.close()
            }
        }
        // Pressing the eye hides Play Next and nothing else.
        assertEquals(setOf(SongMenuAction.PLAY_NEXT), pressed("Hide Play Next from the song menu").hidden)
        val order = SongMenuLayout.Default.resolveOrder(SongMenuTarget.DESKTOP)
        val at = order.indexOf(SongMenuAction.PLAY_NEXT)
        // Move Down moves Play Next one place later in the desktop order; for example, from index
        // 1 to index 2.
        assertEquals(SongMenuAction.PLAY_NEXT, pressed("Move Down").resolveOrder(SongMenuTarget.DESKTOP)[at + 1])
    }

    @Test
    fun aDownloadedFavoriteSongsRowShowsTheDownloadedMark(): Unit = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val vm = AppController(scope).also(heldForTheRun::add)
        assertTrue(vm.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val api = assertNotNull(vm.currentApi)
        // `first` fails if the server returns no songs.
        val song = api.search("", songCount = 1).tracks.first()
        runCatching { api.starItems(song.id) }  // supysonic refuses a second star
        vm.refreshStarred()
        // The song is saved locally, and the test waits up to 10 s until the download store
        // reports a file for it.
        vm.saveTrack(song)
        withTimeout(10_000) { while (vm.downloads.localFile(song.id) == null) delay(20) }
        // Favorites as the window shows it, on its Songs tab.
        val pages = androidx.compose.runtime.mutableStateListOf<app.renlevo.desktop.LibraryRoute>()
        val scene = ImageComposeScene(1200, 900) { RenleVoDesktopTheme { app.renlevo.desktop.LibrarySceneContent(vm, app.renlevo.desktop.NavDestination.FAVORITES, pages) } }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun find(check: (SemanticsNode) -> Boolean): SemanticsNode? {
            // Up to 100 frames, 50 ms apart, for a node that passes `check`; null if none appears.
            for (i in 1..100) { scene.render(); nodes().firstOrNull(check)?.let { return it }; Thread.sleep(50) }
            return null
        }
        try {
            // The Songs tab is the clickable node that reads "Songs".
            val songsTab = assertNotNull(find { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Songs" } && n.config.getOrNull(SemanticsActions.OnClick) != null })
            songsTab.config[SemanticsActions.OnClick].action!!.invoke()
            assertNotNull(find { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == song.title } }, "the starred song's row")
            assertNotNull(find { "Downloaded" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }, "the row's Downloaded mark")
        } finally {
            scene.close()
            // The download is deleted. The star is removed only if the search result showed the
            // song as unstarred, so a song that was already a favorite is left as it was.
            vm.downloads.deleteDownload(song.id)
            if (!song.isStarred) api.unstarItems(song.id, StarKind.SONG)
            scope.cancel()
        }
    }

    @Test
    fun aSongRowsBadgesGiveWayRatingFirstThenThePlaysThenTheQualityThenTheRest() {
        // As TrackRowAccessoryCluster lays out a song row's badges: each slot's width, 8 px apart.
        val all = TrackRowAccessories(favorite = true, rating = true, playCount = true, badge = TrackRowAccessories.BadgeStyle.FULL, download = true)
        // With the slot widths added up and 8 between neighbours, all five come to 40 + 50 + 20 +
        // 14 + 30 + 4 × 8 = 186. The compact badge's width is listed but is not used, because the
        // badge style is FULL.
        val widths = listOf(AccessoryKind.RATING to 40, AccessoryKind.PLAY_COUNT to 50, AccessoryKind.BADGE_FULL to 20,
            AccessoryKind.BADGE_COMPACT to 20, AccessoryKind.FAVORITE to 14, AccessoryKind.DOWNLOAD to 30)
        fun fit(budget: Double) = TrackRowLayout.firstFitting(all, budget) { TrackRowLayout.totalWidth(it, widths, 8).toDouble() }
        // A budget of 186 fits everything exactly.
        assertEquals(all, fit(186.0))
        // At 185, the rating goes first: 50 + 20 + 14 + 30 + 3 × 8 = 138 fits.
        assertEquals(all.copy(rating = false), fit(185.0))
        // At 100, the play count goes next: 20 + 14 + 30 + 2 × 8 = 80 fits.
        assertEquals(all.copy(rating = false, playCount = false), fit(100.0))
        // At 60 the quality badge goes too (80 > 60), leaving the heart and the download mark: 14
        // + 30 + 8 = 52.
        assertEquals(TrackRowAccessories(favorite = true, download = true), fit(60.0))
        // At 10, not even the 14-wide heart fits, so no badge is shown.
        assertEquals(TrackRowAccessories(), fit(10.0))
    }

    @Test
    fun aHomeShelfsTitleOpensItsAlbumsInTheGridSheetAndBackClosesIt() {
        val albums = listOf(Album("a1", "Blue Train", "John Coltrane"), Album("a2", "Kind of Blue", "Miles Davis"))
        val opened = mutableListOf<Album>()
        // The shelf's albums are held in state, so they can be emptied and refilled while the
        // sheet is open.
        val shown = androidx.compose.runtime.mutableStateOf(albums)
        val scene = ImageComposeScene(1200, 900) {
            RenleVoDesktopTheme {
                HomeScene(listOf(HomeShelf(null, shown.value, "Recently Added")), emptyList(), {}, { opened += it }, {}, { _, _ -> })
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        // The click goes through the node's own action, and a frame is rendered after it.
        fun click(node: SemanticsNode) { node.config[SemanticsActions.OnClick].action!!.invoke(); scene.render() }
        try {
            scene.render()
            // A tile is a clickable node that shows both the title and the artist of the second
            // album.
            fun tiles() = nodes().filter { it.texts().containsAll(listOf("Kind of Blue", "Miles Davis")) && it.config.getOrNull(SemanticsActions.OnClick) != null }
            // Before the sheet opens, only the shelf's tile is shown.
            assertEquals(1, tiles().size)
            // Clicking the shelf's title opens the grid sheet.
            click(nodes().first { it.texts() == listOf("Recently Added") })
            val back = nodes().first { "Back" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            // Over the shelf, the sheet's tile of each album with the label under it; a click opens the album.
            click(tiles().also { assertEquals(2, it.size) }.last())
            // The sheet's tile comes last in tree order; clicking it opens the second album.
            assertEquals(listOf(albums[1]), opened)
            // While the shelf's albums load again, the sheet stays open on its skeleton, then shows them.
            shown.value = emptyList(); scene.render()
            // While the list is empty, no tiles show but the sheet's title remains, so the sheet
            // has stayed open.
            assertTrue(tiles().isEmpty() && nodes().any { it.texts() == listOf("Recently Added") })
            shown.value = albums; scene.render()
            // Once the albums come back, the sheet's tile and the shelf's tile both show again.
            assertEquals(2, tiles().size)
            // The Back description may sit on a child of the clickable node, so the test walks up
            // the parents to the first one with a click action.
            generateSequence(back) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }.let(::click)
            // After Back, no node with a Back description remains, so the sheet has closed.
            assertTrue(nodes().none { "Back" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() })
        } finally {
            scene.close()
        }
    }

    @Test
    fun aHomeSongShelfsRowShowsItsHeartAndItsMenuPlaysTheShelfFromTheSong() {
        val songs = listOf(Track("t1", "Blue in Green", artist = "Miles Davis"), Track("t2", "So What", artist = "Miles Davis"))
        val played = mutableListOf<Pair<List<Track>, Int>>()
        val scene = ImageComposeScene(1200, 900) {
            RenleVoDesktopTheme {
                HomeScene(emptyList(), listOf("Replay" to songs), {}, {}, {}, { list, index -> played += list to index },
                    songMenu = { track, play -> listOf(MenuEntry.Item("Play from ${track.title}", onClick = play)) },
                    songMixer = MixResolver(app.renlevo.android.model.FavoriteIds(setOf("t1"), hasLoaded = true), null, emptySet(), null, emptyMap()))
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        try {
            scene.render()
            // The heart on the favorite song alone, as the library's other song rows draw it.
            assertEquals(1, nodes().count { "Favorite" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() })
            // A right-click on the second row opens its menu; the menu item is the one built by
            // `songMenu` in this test.
            scene.press(assertNotNull(scene.withText("So What")).boundsInRoot.center, secondary = true)
            scene.press(assertNotNull(scene.withText("Play from So What")).boundsInRoot.center)
            // The shelf's songs are played starting at the pressed song, index 1.
            assertEquals(listOf(songs to 1), played)
        } finally {
            scene.close()
        }
    }

    @Test
    fun anArtistTilesMenuPinsToHomeAndOpensTheArtistOnMusicBrainz() {
        // A fixed MusicBrainz id for the artist, used to build the address that the menu opens.
        val mbid = "8f6bd1e4-fbe1-4f50-aa9b-94c450ec0f11"
        val opened = mutableListOf<String>()
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme {
                ArtistsScene(listOf(app.renlevo.android.model.Artist("ar1", "Square Circle", musicBrainzId = mbid)), false, {}, {}, { _, _ -> },
                    onOpenExternal = { opened += it })
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        try {
            scene.render()
            scene.press(assertNotNull(scene.withText("Square Circle")).boundsInRoot.center, secondary = true)
            // Pin to Home must be in the same menu.
            assertNotNull(scene.withText("Pin to Home"))
            scene.press(assertNotNull(scene.withText("Show on MusicBrainz")).boundsInRoot.center)
            // The external opener receives the artist page address on MusicBrainz built from that
            // id.
            assertEquals(listOf("https://musicbrainz.org/artist/$mbid"), opened)
        } finally {
            scene.close()
        }
    }

    @Test
    fun anArtistsAlbumCellsOpenTheirAlbumAndTheAlbumsItAppearsOn() {
        // One album belongs to the artist, and the other is one it appears on; they are passed in
        // separate lists.
        val own = Album("a1", "Blue Train", "John Coltrane", artistId = "ar1")
        val guest = Album("a2", "Kind of Blue", "Miles Davis", artistId = "ar2")
        val opened = mutableListOf<Album>()
        val scene = ImageComposeScene(1200, 900) {
            RenleVoDesktopTheme {
                ArtistPage(app.renlevo.android.model.Artist("ar1", "John Coltrane"), listOf(own), listOf(guest), emptyList(), emptyList(),
                    {}, {}, {}, {}, { _, _ -> }, { opened += it }, {}, {}, false, {})
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun tile(name: String) = nodes().first { node -> name in node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } &&
            node.config.getOrNull(SemanticsActions.OnClick) != null }
        try {
            scene.render()
            tile("Blue Train").config[SemanticsActions.OnClick].action!!.invoke()
            tile("Kind of Blue").config[SemanticsActions.OnClick].action!!.invoke()
            // Both kinds of tile reach the same album callback, in the order they were clicked.
            assertEquals(listOf(own, guest), opened)
        } finally {
            scene.close()
        }
    }

    @Test
    fun anExtendedAlbumCaptionReservesItsLinesSoTheTilesOfARowAlign() {
        // As a grid of albums draws its cells, one album with an artist line and one without.
        val cells = AlbumGridItems(listOf(Album("a1", "Blue Train", "John Coltrane"), Album("a2", "Untitled")), { _, _ -> }, {}, {})
        // A fresh scene is rendered for each detail level. The test returns the heights of the two
        // clickable tiles, found by title.
        fun heights(level: DetailLevel): List<Int> {
            val scene = ImageComposeScene(800, 900) {
                RenleVoDesktopTheme {
                    CompositionLocalProvider(LocalSummaryStyle provides level) {
                        LazyVerticalGrid(GridCells.Fixed(2)) { items(2) { i -> cells.renderAlbumGridItem(this, i) } }
                    }
                }
            }
            try {
                scene.render()
                val tiles = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
                return listOf("Blue Train", "Untitled").map { name ->
                    tiles.first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name } }.size.height
                }
            } finally {
                scene.close()
            }
        }
        // In the concise style, the album without an artist line gives a shorter tile.
        assertNotEquals(heights(DetailLevel.CONCISE).first(), heights(DetailLevel.CONCISE).last())
        // In the extended style, both tiles reserve the same caption lines, so their heights
        // match.
        heights(DetailLevel.EXTENDED).let { assertEquals(it.first(), it.last()) }
    }
    @Test
    fun aZoomOfTheTextKeepsTheSongsPagesSort() {
        // The zoom percent is held in state, so changing it recomposes the root at the new scale.
        var percent by androidx.compose.runtime.mutableStateOf(100)
        var state: SongsTableState? = null
        // As the window zooms what is under its title bar (Ctrl+=, Ctrl+0).
        val scene = ImageComposeScene(400, 300) {
            // The table state is remembered inside the scaled root and is handed out through
            // `state` on every composition.
            app.renlevo.desktop.system.DesktopTextScaleRoot(percent) { state = androidx.compose.runtime.remember { SongsTableState() } }
        }
        try {
            scene.render()
            // A sort on the title column is set on the first state.
            val before = assertNotNull(state).also { it.selection = app.renlevo.android.model.SongSort(app.renlevo.android.model.SongColumn.TITLE) }
            for (zoom in listOf(115, 100)) {
                percent = zoom
                scene.render()
                // After each zoom (115 %, then back to 100 %), the state handed out must still
                // equal the one holding the sort.
                assertEquals(before, state)
            }
        } finally {
            scene.close()
        }
    }

    @Test
    fun addingOneSelectedSongToAPlaylistNamesOneSong() {
        // This controller is not signed in; the test needs only the callbacks the playlists page
        // sets up.
        val vm = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme { app.renlevo.desktop.LibrarySceneContent(vm, app.renlevo.desktop.NavDestination.PLAYLISTS, androidx.compose.runtime.mutableStateListOf()) }
        }
        try {
            // The first frame is what installs the library's track-list callbacks, which the next
            // step requires to be set.
            scene.render()
            // A selection's menu (a single's, a genre's song) adds through the callbacks the library sets.
            assertNotNull(TrackListCallbacks.onAddToPlaylistTracks)(listOf(Track("t1", "Coda")))
            // A frame, so the playlist dialog opened by the callback is drawn.
            scene.render()
            val texts = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            // With one song, the dialog names it as "1 song".
            assertTrue("Add \"1 song\" to a playlist" in texts, texts.toString())
        } finally {
            scene.close()
        }
    }
    @Test
    fun aRatingGivenFromAMenuShowsOnTheSongsRowsAtOnce() {
        val vm = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        val song = Track("t1", "Feedback Loop", userRating = 2)
        // As a row's Rate does (TrackListCallbacks.onTrackIndexed, the songs table's onRate); the pages hand their songs through prepareTracks.
        vm.rate(song.id, 3)
        // The track still carries its old rating of 2. After `rate`, `prepareTracks` is expected
        // to give it 3.
        assertEquals(3, vm.prepareTracks(listOf(song)).single().userRating)
    }
    @Test
    fun anAlbumPagesCreditsOpenTheArtistsThatHaveAnIdAndItsSongsMenuAddsToAPlaylist() {
        val opened = mutableListOf<String>()
        val added = mutableListOf<List<Track>>()
        // One credit has an artist id and the other has none.
        val album = Album("a1", "Split Single", credits = listOf(ArtistCredit("Square Circle", "ar1"), ArtistCredit("A Guest")))
        val song = Track("t1", "Coda")
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme {
                AlbumPage(album, listOf(song), null, { _, _ -> }, {}, {}, {}, isFavorite = false, onToggleFavorite = {}, onArtistClick = { opened += it },
                    onAddToPlaylist = { tracks, _ -> added += tracks })
            }
        }
        fun withText(text: String) = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            .first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        try {
            scene.render()
            // Each credit gets a plain pointer press and release at its centre, with no button
            // given, and a frame after.
            for (name in listOf("A Guest", "Square Circle")) {
                val at = withText(name).boundsInRoot.center
                scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Press, at)
                scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Release, at)
                scene.render()
            }
            // The credit without an id is plain text; the other opens its artist.
            assertEquals(listOf("ar1"), opened)
            // A song's menu is the songs table's, as on the Songs page.
            val row = withText("Coda").boundsInRoot.center
            // A right-click on the song's row opens the songs table's menu.
            val secondary = androidx.compose.ui.input.pointer.PointerButton.Secondary
            scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Press, row,
                buttons = androidx.compose.ui.input.pointer.PointerButtons(isSecondaryPressed = true), button = secondary)
            scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Release, row, button = secondary)
            scene.render()
            val entry = withText("Add to Playlist").boundsInRoot.center
            scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Press, entry,
                buttons = androidx.compose.ui.input.pointer.PointerButtons(isPrimaryPressed = true), button = androidx.compose.ui.input.pointer.PointerButton.Primary)
            scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Release, entry, button = androidx.compose.ui.input.pointer.PointerButton.Primary)
            scene.render()
            // The song arrives at the album page's playlist callback as a one-song list.
            assertEquals(listOf(listOf(song)), added)
        } finally {
            scene.close()
        }
    }

    @Test
    fun anAlbumsGridTilesMenuHoldsTheFullAlbumMenuAndThePageKnowsWhileItIsOpen() {
        val album = Album("a1", "High Tide", artist = "The Sine Waves", artistId = "ar1")
        val chosen = mutableListOf<String>()
        val menu = androidx.compose.runtime.mutableStateOf<AlbumMenuState?>(null)
        // This counts calls of the callback passed right after the album lists.
        var pages = 0
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme {
                AlbumsScene.Content(listOf(album), app.renlevo.android.model.AlbumSortType.ALPHABETICAL_BY_NAME, {}, false, { _, _ -> }) {
                    albumGridItem(listOf(album), listOf(album), "", listOf(album), { pages++ }, menu, {}, { chosen += "play" }, { chosen += "next:${it.id}" },
                        { chosen += "shuffle" }, { chosen += "favorite" }, { chosen += "rate" }, { chosen += "artist" }, {}, { _, _ -> }, { chosen += "link" },
                        app.renlevo.android.model.FavoriteIds(), { chosen += "playlist" }, {}, {},
                        { a, x, y, open -> menu.value = if (open) AlbumMenuState(a, x, y) else null }, { chosen += "open" })
                }
            }
        }
        try {
            scene.render()
            // That callback runs once on the first frame.
            assertEquals(1, pages)
            scene.press(assertNotNull(scene.withText("High Tide")).boundsInRoot.center, secondary = true)
            // The right-click goes through the open callback, which records the album and position
            // in `menu`.
            assertEquals(album, menu.value?.album)
            // Every entry named in the list must be in the open menu; a missing one is named in
            // the failure.
            for (entry in listOf("Shuffle", "Favorite", "Rate", "Show Artist", "Copy Link", "Add to Playlist", "Delete Download", "Filter by Release Type")) assertNotNull(scene.withText(entry), entry)
            scene.press(assertNotNull(scene.withText("Play Next")).boundsInRoot.center)
            // Play Next hands on the album, and its id appears in the record.
            assertEquals(listOf("next:a1"), chosen)
            // Choosing an entry closes the menu through the same callback with `open` false, which
            // clears the state.
            assertNull(menu.value)
        } finally {
            scene.close()
        }
    }

    @Test
    fun aSavedQueueRowResumesItsQueueAndItsMenuDeletesOrRenamesIt() {
        // A saved queue named "Evening" with two track ids; the timestamps and the position are
        // zero.
        val queue = app.renlevo.android.model.SavedPlayQueue("q1", "Evening", "Album", listOf("a", "b"), 0, positionSeconds = 0.0,
            shuffleMode = app.renlevo.android.model.ShuffleMode.OFF, repeatMode = app.renlevo.android.model.RepeatMode.OFF, savedAtMs = 0, updatedAtMs = 0)
        val picked = mutableListOf<String>()
        // As Saved Queues draws its list: each row through LazyQueueItems.
        val scene = ImageComposeScene(700, 500) {
            RenleVoDesktopTheme { SavedQueuesList(listOf(queue), { picked += "resume:${it.id}" }, { id, _ -> picked += "rename:$id" }, { picked += "delete:$it" }) }
        }
        try {
            scene.render()
            val row = assertNotNull(scene.withText("Evening")).boundsInRoot.center
            // A plain press resumes the queue.
            scene.press(row)
            scene.press(row, secondary = true)
            scene.press(assertNotNull(scene.withText("Delete")).boundsInRoot.center)
            // The resume is recorded first, then the deletion chosen from the row's menu.
            assertEquals(listOf("resume:q1", "delete:q1"), picked)
            scene.press(row, secondary = true)
            scene.press(assertNotNull(scene.withText("Rename")).boundsInRoot.center)
            // Rename opens a dialog titled "Rename Saved Queue".
            assertNotNull(scene.withText("Rename Saved Queue"))
        } finally {
            scene.close()
        }
    }

    @Test
    fun homesAlbumShelfTileOpensItsArtistAndTheFavoriteArtistsShelfTileOpensAndPlaysItsArtist() {
        val opened = mutableListOf<String>()
        val played = mutableListOf<String>()
        val artists = listOf(app.renlevo.android.model.Artist("ar1", "The Sine Waves"))
        val scene = ImageComposeScene(1200, 900) {
            RenleVoDesktopTheme {
                androidx.compose.foundation.layout.Column {
                    // This artist cell records names. The home scene's artist callback records
                    // whatever it is given, which here is the album's artist id.
                    val cell = ArtistItemContent(artists, { opened += it!!.name }, { played += it!!.name }, { _, _, _, _ -> })
                    androidx.compose.foundation.lazy.LazyRow { items(artists.size) { cell(this, it) } }
                    HomeScene(listOf(HomeShelf(null, listOf(Album("a1", "Low Tide", "Sine Waves Trio", artistId = "ar1")), "Recently Added")),
                        emptyList(), {}, {}, {}, { _, _ -> }, onArtistClick = { opened += it })
                }
            }
        }
        try {
            scene.render()
            // The shelf's album tile (AlbumItemContent): its menu's Show Artist opens the album's artist by id.
            scene.press(assertNotNull(scene.withText("Low Tide")).boundsInRoot.center, secondary = true)
            // Show Artist opens the artist by the album's `artistId`, "ar1", not by the artist
            // name printed on the tile.
            scene.press(assertNotNull(scene.withText("Show Artist")).boundsInRoot.center)
            assertEquals(listOf("ar1"), opened)
            // The artist tile (ArtistItemContent, the Favorite Artists shelf): a click opens the artist.
            val tile = assertNotNull(scene.withText("The Sine Waves")).boundsInRoot.center
            // A plain click on the artist tile opens it, and the cell's callback records the name.
            scene.press(tile)
            assertEquals(listOf("ar1", "The Sine Waves"), opened)
            // Its play button, shown on hover, plays it when pressed where it shows.
            scene.sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Move, tile); scene.render()
            // The play button is found by its description after the hover, and is pressed at its
            // own centre.
            scene.press(scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                .first { "Play The Sine Waves" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.boundsInRoot.center)
            assertEquals(listOf("The Sine Waves"), played)
        } finally {
            scene.close()
        }
    }

    @Test
    fun aDownloadedAlbumsTileShowsItsArtistAndRemovesItsDownloadOnceConfirmed() {
        // One downloaded song; its album id, "lt", matches the section's id.
        val items = listOf(DownloadedItem("t1", "Slack Water", artist = "The Sine Waves", album = "Low Tide", albumId = "lt", artistId = "ar1", albumArtistId = "ar1"))
        val removed = mutableListOf<List<DownloadedItem>>()
        val artists = mutableListOf<String>()
        var confirmed = 0
        val scene = ImageComposeScene(900, 600) {
            RenleVoDesktopTheme {
                // The confirmation callback counts how often it is called and then runs the
                // removal at once, so the test can check that removal goes through it.
                DownloadedAlbumGrid(listOf(DownloadsSection("lt", "Low Tide", items)), { _, _ -> }, null, null, null, { removed += it },
                    { remove -> confirmed++; remove() }, onShowArtist = { artists += it })
            }
        }
        try {
            scene.render()
            val tile = assertNotNull(scene.withText("Low Tide")).boundsInRoot.center
            scene.press(tile, secondary = true)
            scene.press(assertNotNull(scene.withText("Show Artist")).boundsInRoot.center)
            // Show Artist hands on the album's artist id.
            assertEquals(listOf("ar1"), artists)
            scene.press(tile, secondary = true)
            scene.press(assertNotNull(scene.withText("Remove Download")).boundsInRoot.center)
            assertEquals(1, confirmed)
            // One confirmation, and the whole section's items removed in one call.
            assertEquals(listOf(items), removed)
        } finally {
            scene.close()
        }
    }
}

/** The scene's node that shows [text], if any. */
private fun ImageComposeScene.withText(text: String) = semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
    .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

/** A press and release at [at], with the secondary button when [secondary], then a frame. */
internal fun ImageComposeScene.press(at: androidx.compose.ui.geometry.Offset, secondary: Boolean = false) {
    // The button is primary unless `secondary` is set. The press marks only that button as held,
    // and the release names it again.
    val button = if (secondary) androidx.compose.ui.input.pointer.PointerButton.Secondary else androidx.compose.ui.input.pointer.PointerButton.Primary
    sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Press, at,
        buttons = androidx.compose.ui.input.pointer.PointerButtons(isPrimaryPressed = !secondary, isSecondaryPressed = secondary), button = button)
    sendPointerEvent(androidx.compose.ui.input.pointer.PointerEventType.Release, at, button = button)
    // A frame after the release, so the result of the press is drawn before the caller looks at
    // the scene.
    render()
}
