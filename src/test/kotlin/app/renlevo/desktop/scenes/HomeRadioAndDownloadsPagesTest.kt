/*
 * These tests run desktop scenes headlessly in an ImageComposeScene inside the app theme. They
 * find on-screen elements in the semantics tree by their text or content description, then act on
 * them in one of two ways: by invoking a node's click action directly, or by sending a press and
 * release at the centre of its bounds. Each scene test builds, renders, queries and asserts, and
 * closes the scene in a finally block so it is released even when an assertion fails. The
 * selection and offline-grouping tests skip the UI and call the builders and groupers directly.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.api.enrich.LastFmScrobble
import app.renlevo.android.model.Album
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.data.DownloadRecord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Radio's grid cells and no-network notice, Home's paging arrows, loading tiles and empty state, a downloaded collection's page, the search rows' selection, the offline Home's downloaded playlists and Recently Played's scrobbles. */
class HomeRadioAndDownloadsPagesTest {
    /**
     * Every scene is wrapped in RenleVoDesktopTheme so the composables under test have the app's
     * theme around them; the default size is 1200 by 900 pixels.
     */
    private fun scene(width: Int = 1200, height: Int = 900, content: @Composable () -> Unit) =
        ImageComposeScene(width, height) { RenleVoDesktopTheme { content() } }

    /**
     * Collects nodes from every semantics owner with merging on, so content in separate roots is
     * searched too. A clickable row's child texts are reported on the row's merged node.
     */
    private fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
    /**
     * Flattens each node's Text list into plain strings. A string can appear more than once if
     * several nodes carry it, so counts taken over this list may include repeats.
     */
    private fun ImageComposeScene.texts(): List<String> = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    /**
     * This is list membership, not a substring test: a node matches only if one entry of its
     * content description equals the label exactly.
     */
    private fun ImageComposeScene.described(label: String) = nodes().filter { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    @Test
    fun radiosGridShowsTheStationsAndTheNoNetworkNoticeAndATilePlaysItsStationAndAListRowItsStream() {
        val stations = listOf(RadioStation("1", "Test FM", "http://127.0.0.1:9/a"), RadioStation("2", "Night Air", "http://127.0.0.1:9/b"))
        val played = mutableListOf<RadioStation>()
        // stationOffline = true is the flag that should bring up the no-network notice;
        // onStationSelected records every station it is handed.
        val scene = scene { RadiosScene(stations, isLoading = false, errorMessage = null, onStationSelected = { played += it }, isGridView = true, stationOffline = true) }
        try {
            scene.render()
            assertTrue("No internet connection" in scene.texts())
            val tiles = scene.described("Play Night Air")
            assertEquals(1, tiles.size)
            // The node carrying the description need not be the clickable one. The test takes the
            // first clickable node whose bounds contain the tile's centre and invokes its click
            // action directly, with no pointer dispatch.
            scene.nodes().first { node -> node.config.getOrNull(SemanticsActions.OnClick) != null && node.boundsInRoot.contains(tiles[0].boundsInRoot.center) }
                .config[SemanticsActions.OnClick].action!!.invoke()
            // Exactly one selection is expected, and it must be the second station, the one whose
            // tile was found.
            assertEquals(listOf(stations[1]), played)
        } finally {
            scene.close()
        }
        // This second scene uses list view and leaves stationOffline at its default, so the notice
        // is expected to be absent.
        val online = scene { RadiosScene(stations, isLoading = false, errorMessage = null, onStationSelected = {}, isGridView = false) }
        try {
            online.render()
            assertTrue("No internet connection" !in online.texts())
            // A list row names its station over its stream.
            assertTrue("http://127.0.0.1:9/b" in online.texts())
        } finally {
            online.close()
        }
    }

    @Test
    fun homeShowsPlaceholderTilesWhileLoadingAndItsShelfPagesWithItsArrows() {
        // Loading with both lists empty: the only tiles drawn are placeholders.
        val loading = scene { HomeScene(emptyList(), emptyList(), {}, {}, {}, { _, _ -> }, isLoading = true) }
        try {
            loading.render()
            // Counts texts that are a single space and halves the count. The test expects two such
            // blank texts per placeholder tile, so twelve blanks mean six tiles.
            assertEquals(6, loading.texts().count { it == " " } / 2)
        } finally {
            loading.close()
        }
        // Loaded with nothing on any shelf, Home says so.
        val empty = scene { HomeScene(emptyList(), emptyList(), {}, {}, {}, { _, _ -> }) }
        try {
            empty.render()
            assertTrue("Nothing here yet" in empty.texts())
        } finally {
            empty.close()
        }
        // Thirty albums on one shelf give more tiles than fit across 1200 pixels, so there is
        // something to page to.
        val albums = (1..30).map { Album("a$it", "Album $it", artist = "Artist") }
        val home = scene { HomeScene(listOf(HomeShelf(null, albums, "Recently Released")), emptyList(), {}, {}, {}, { _, _ -> }) }
        try {
            // A virtual clock in nanoseconds is passed to render, so animations advance by fixed
            // steps rather than wall time.
            var time = 0L
            home.render(time)
            val shelf = home.nodes().first { "Album 1" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            // Moving the pointer onto the shelf comes before any arrow is looked for; the arrows
            // are only checked after this hover and the frames that follow it.
            home.sendPointerEvent(PointerEventType.Move, shelf.boundsInRoot.center)
            // Twenty frames of 50 ms each advance one second of virtual time, letting the shelf's
            // animations settle before the arrows are checked.
            repeat(20) { time += 50_000_000L; home.render(time) }
            // At the start of the shelf there is nothing to the left, so no left arrow is
            // expected.
            assertTrue(home.described("Scroll left").isEmpty())
            val right = home.described("Scroll right").single()
            // A real press and release at the arrow's centre, going through pointer input rather
            // than the semantics action.
            home.sendPointerEvent(PointerEventType.Press, right.boundsInRoot.center)
            home.sendPointerEvent(PointerEventType.Release, right.boundsInRoot.center)
            // Another virtual second lets the paging scroll finish.
            repeat(20) { time += 50_000_000L; home.render(time) }
            // After one page, the first album's title is expected to be gone from the texts, and a
            // left arrow to be present.
            assertTrue("Album 1" !in home.texts())
            assertEquals(1, home.described("Scroll left").size)
        } finally {
            home.close()
        }
    }

    @Test
    fun aDownloadedArtistsPageGroupsItsAlbumsMarksWhatTheServerLostAndARowPlaysFromThere() {
        // Three tracks by one album artist across two album ids. Only the third carries a
        // missingOnServerSince timestamp.
        val tracks = listOf(
            Track("t1", "Dawn", artist = "The Sine Waves", album = "Low Tide", albumId = "lt", albumArtist = "The Sine Waves"),
            Track("t2", "Undertow", artist = "The Sine Waves", album = "Low Tide", albumId = "lt", albumArtist = "The Sine Waves"),
            Track("t3", "Ember", artist = "The Sine Waves", album = "High Water", albumId = "hw", albumArtist = "The Sine Waves",
                missingOnServerSince = 1_780_000_000_000L),
        )
        // Each onPlayFrom call is recorded as a (list, index) pair.
        val played = mutableListOf<Pair<List<Track>, Int>>()
        val scene = scene {
            // artworkContent draws nothing, so no artwork is loaded while the page is tested.
            DownloadedCollectionScene(CollectionType.ARTIST, tracks, currentTrackId = null, onPlayFrom = { list, index -> played += list to index },
                onShuffle = {}, onBack = {}, artworkContent = { _, _ -> })
        }
        try {
            scene.render()
            val texts = scene.texts()
            // The collected texts are passed as the failure message, so a miss shows what was
            // drawn.
            assertTrue(listOf("The Sine Waves", "3 tracks", "Low Tide", "High Water").all { it in texts }, texts.toString())
            // Only the prefix is checked; the rest of that line holds a date built from the
            // track's timestamp.
            assertTrue(texts.any { it.startsWith("The Sine Waves · No longer on the server since") }, texts.toString())
            val ember = scene.nodes().first { "Ember" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            // Press and release at the row's centre, a click through pointer input.
            scene.sendPointerEvent(PointerEventType.Press, ember.boundsInRoot.center)
            scene.sendPointerEvent(PointerEventType.Release, ember.boundsInRoot.center)
            // Playback is expected to start with the whole track list and index 2, the clicked
            // row's position in that list.
            assertEquals(listOf(tracks to 2), played)
        } finally {
            scene.close()
        }
    }

    @Test
    fun aCtrlClickOnASearchRowSelectsItAndTheRowsActionsTakeTheSelection() {
        val songs = listOf(Track("s1", "One"), Track("s2", "Two"), Track("s3", "Three"))
        val selection = SongListSelectionState<String>()
        // Two TOGGLE clicks, on the first and third songs, leave both selected.
        TrackQueueBuilder.enqueue(selection, SelectionMode.TOGGLE, songs[0], songs)
        TrackQueueBuilder.enqueue(selection, SelectionMode.TOGGLE, songs[2], songs)
        // Building from a row inside the selection returns the whole selection, in list order.
        assertEquals(listOf(songs[0], songs[2]), TrackQueueBuilder.build(selection, songs[2], songs))
        // A row outside the selection acts on its own song.
        assertEquals(listOf(songs[1]), TrackQueueBuilder.build(selection, songs[1], songs))
    }

    @Test
    fun theOfflineHomesPlaylistsHoldTheirDownloadedSongsInThePlaylistsOrder() {
        // Downloads c, a and x with downloadedAtMs 0, 1 and 2, all under album id al.
        val records = listOf("c", "a", "x").mapIndexed { i, id -> DownloadRecord(id, id.uppercase(), album = "Album", albumId = "al", fileName = "$id.mp3", downloadedAtMs = i.toLong()) }
        // p1 lists a, b and c, but b is not downloaded. p2 lists only zz, which is not downloaded
        // either. Only p1 has a title in the map.
        val groups = OfflineHomeGrouper.groupByPlaylist(records, mapOf("p1" to listOf("a", "b", "c"), "p2" to listOf("zz")), mapOf("p1" to "Road Trip"))
        // p2 yields no group, since none of its songs is among the records.
        assertEquals(listOf("Road Trip"), groups.map { it.title })
        // Order follows the playlist (a before c), not the download order (c, a); the undownloaded
        // b is skipped.
        assertEquals(listOf("a", "c"), groups.single().trackIds)
        // A song the playlist holds twice is still one downloaded song.
        assertEquals(listOf("a", "c"), OfflineHomeGrouper.groupByPlaylist(records, mapOf("p1" to listOf("a", "c", "a")), emptyMap()).single().trackIds)
        // All three records share an album id, so they form one group in record order: c, a, x.
        assertEquals(listOf(listOf("c", "a", "x")), OfflineHomeGrouper.groupByAlbum(records).map { it.trackIds })
    }

    @Test
    fun theOfflineHomesTilesOpenAndPlayTheirDownloadedAlbum() {
        // The third argument, the text the tile shows and the test clicks, holds accented letters
        // written as escapes. Its two track ids are a and b.
        val album = OfflineHomeGroup("al", "Blue Triangle", "Caf\u00e9 \u00d8rsted", null, listOf("a", "b"), albumId = "al")
        val opened = mutableListOf<OfflineHomeGroup>()
        val played = mutableListOf<OfflineHomeGroup>()
        // The callbacks record which group was opened and which was played.
        val scene = scene { OfflineHome(listOf(album), emptyList(), null, { null }, { opened += it }, { played += it }, null) }
        try {
            scene.render()
            // Matches a node whose text list holds the label exactly and that has a click action,
            // then invokes that action directly.
            fun click(label: String) = scene.nodes().first { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } && node.config.getOrNull(SemanticsActions.OnClick) != null
            }.config[SemanticsActions.OnClick].action!!.invoke()
            click("Play")
            click("Caf\u00e9 \u00d8rsted")
            // Each callback fired exactly once, each with the same group.
            assertEquals(listOf(album), played)
            assertEquals(listOf(album), opened)
        } finally {
            scene.close()
        }
    }

    @Test
    fun recentlyPlayedsTracksTabListsTheScrobblesAndAClickPlaysOne() {
        // The scrobble's timestamp is 0 and nowMs is 120,000, so it was played two minutes before
        // the scene's now.
        val scrobble = LastFmScrobble("Slack Water", "The Sine Waves", "Low Tide", 0L, null)
        val clicked = mutableListOf<LastFmScrobble>()
        val scene = scene {
            // The header slot invokes the tabs content it is given, so the tab row is drawn.
            RecentlyPlayedScene(header = { tabs -> tabs?.invoke() }, showTabs = true, list = listOf(scrobble), isLoading = false,
                emptyMessage = null, onEmptyAction = {}, onItemClick = { clicked += it }, nowMs = 120_000L)
        }
        try {
            scene.render()
            // Clicks by pointer at the centre of the first node holding the label. It renders
            // afterwards so the state the click changed is drawn before the next lookup.
            fun press(label: String) = scene.nodes().first { label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                .boundsInRoot.center.let { scene.sendPointerEvent(PointerEventType.Press, it); scene.sendPointerEvent(PointerEventType.Release, it); scene.render() }
            // Before the Tracks tab is chosen, the scrobble's title is not drawn.
            assertTrue("Slack Water" !in scene.texts())
            press("Tracks")
            press("Slack Water")
            assertEquals(listOf(scrobble), clicked)
        } finally {
            scene.close()
        }
    }
}
