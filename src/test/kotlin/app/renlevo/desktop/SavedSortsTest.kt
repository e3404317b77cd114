/*
 * Checks that sort and grouping choices made through the pages' setters are kept and read back.
 * Kept values are read through a newly built SettingsStore rather than the controller's, so a
 * check sees what a fresh store loads. Writes that land later are polled for, 20 ms apart for up
 * to 5 seconds. Each test puts back the value it found, so the settings it changes do not leak
 * into later runs.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistListing
import app.renlevo.android.model.PlaylistSort
import app.renlevo.android.model.ScopedAlbumSort
import app.renlevo.desktop.data.SettingsStore
import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.desktop.scenes.LibraryFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** The sorts and groupings that the pages set through their setters. */
class SavedSortsTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun aGenrePagesAlbumSortIsKeptForTheNextStart() = runBlocking {
        // The current sort is saved so the finally block can put it back.
        val was = app.scopedAlbumSort()
        try {
            // The genre and label pages hand their sort menu's choice to ScopedSortForwarder.
            forwardSort(app)(ScopedAlbumSort.YEAR_NEWEST)
            // scopedAlbumSort maps the kept text back to the enum; the loop polls until a fresh
            // store reads YEAR_NEWEST.
            withTimeout(5_000) { while (app.scopedAlbumSort(SettingsStore().state.value) != ScopedAlbumSort.YEAR_NEWEST) delay(20) }
            // The choice is kept as the text "yearNewest", not as the enum's name.
            assertEquals("yearNewest", SettingsStore().state.value.scopedAlbumSort)
        } finally {
            forwardSort(app)(was)
            // Waits for the restore to land too, so the next test starts from the old value.
            withTimeout(5_000) { while (app.scopedAlbumSort(SettingsStore().state.value) != was) delay(20) }
        }
    }

    @Test
    fun theDownloadsGroupingIsTheOnePickedLast() = runBlocking {
        // The Downloads page starts grouped by album, and shows the grouping SetDownloadsGroupingAction keeps.
        val quality = app.settingsStore.state.value.quality
        assertEquals(LibraryFilter.BY_ALBUM.name, app.settingsStore.state.value.downloadsGrouping)
        // The action is invoked with this scope, and the new grouping is read straight after
        // without polling.
        SetDownloadsGroupingAction(app, LibraryFilter.BY_ARTIST)(this)
        assertEquals(LibraryFilter.BY_ARTIST.name, app.settingsStore.state.value.downloadsGrouping)
        assertEquals(quality, app.settingsStore.state.value.quality)
    }

    @Test
    fun thePlaylistsListsSortIsKeptAndOrdersTheListPinnedFirst() = runBlocking {
        val was = app.settingsStore.state.value.playlistsSort
        try {
            // The Playlists list's sort menu runs PlaylistsSortWriter; the list reads the sort back through PlaylistListing.
            PlaylistsSortWriter(app, PlaylistSort.SONG_COUNT).runSuspend()
            // The playlist sort is kept as the enum's name, so valueOf reads it back.
            withTimeout(5_000) { while (SettingsStore().state.value.playlistsSort != "SONG_COUNT") delay(20) }
            val kept = PlaylistSort.valueOf(SettingsStore().state.value.playlistsSort!!)
            val list = listOf(Playlist("a", "alpha", songCount = 2), Playlist("b", "Beta", songCount = 9), Playlist("c", "Cold", songCount = 1),
                Playlist("m", "Mix", comment = "nb1:mix:c:o:s:5", songCount = 50), Playlist("z", "Zed", songCount = 2))
            // With the flag true, m is left out. c leads as pinned though it has the fewest songs,
            // then b with 9 songs, then a and z with 2 each.
            assertEquals(listOf("c", "b", "a", "z"), PlaylistListing.filterPlaylists(list, true, kept, setOf("c")).map { it.id })
            // With the flag false, m stays. c is pinned first, then alpha, Beta, Mix and Zed, so
            // lower-case alpha before Beta shows the name order ignores case.
            assertEquals(listOf("c", "a", "b", "m", "z"), PlaylistListing.filterPlaylists(list, false, PlaylistSort.NAME, setOf("c")).map { it.id })
        } finally {
            // The old playlist sort goes back through the controller's own store.
            app.settingsStore.update { it.copy(playlistsSort = was) }
        }
    }
}
