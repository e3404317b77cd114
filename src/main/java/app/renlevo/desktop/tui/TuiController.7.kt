package app.renlevo.desktop.tui

import app.renlevo.android.model.ProgressTracker
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppController
import app.renlevo.desktop.NavDestination
import app.renlevo.desktop.SortMappings
import app.renlevo.desktop.player.RadioPlayback
import com.googlecode.lanterna.screen.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TuiController(
    private val app: AppController,
    private val screen: Screen,
    private val listCache: ListCache,
    private val deletes: LocalDeletes,
    private val state: QuizState,
    private var albumSort: AlbumSort,
) {
    // One coroutine scope for the whole TUI run; background work is launched here.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Navigation stack: the bottom entry is the current section, Back pops.
    private val screenStack = ArrayDeque<Destination>()

    /**
     * Cursors are keyed by dest.key, so destinations that share a key share a cursor.
     */
    private val cursors = HashMap<String, Cursor>()

    // Set while a quiz round is waiting for tracks to be loaded.
    private var awaitingRoundRoot = false

    /** Show [tab]'s destination and refresh the data that section depends on. */
    private fun switchSection(tab: Tab) {
        val destination = if (tab == Tab.ALBUMS) albumSort.destination else tab.destination
        // A tab with no destination neither navigates nor refreshes.
        if (destination == null) return
        app.navigate(destination)
        when (tab) {
            Tab.FAVORITES -> app.refreshFavorites()
            Tab.DOWNLOADS -> scope.launch { runCatching { app.downloads.refresh() } }
            else -> Unit
        }
    }

    private fun pushScreen(dest: Destination) {
        screenStack.addLast(dest)
    }

    /** Open [dest], doing the extra work some screens need when they are entered. */
    private fun handleScreen(dest: Destination) {
        when (dest) {
            is Destination.Listening -> { app.loadListening(); pushScreen(dest) }
            is Destination.Game -> { pushScreen(dest); startRoundFromQueue() }
            else -> pushScreen(dest)
        }
    }

    /**
     * Start a quiz round from every loaded track list and play its track. If no round can be
     * started yet, open Songs and wait until enough tracks are loaded.
     */
    private fun startRoundFromQueue() {
        val library = collectRoundLibrary()
        if (state.startRound(library)) {
            awaitingRoundRoot = false
            // The session holds only the round's track, at index 0.
            state.round?.let { round -> app.player.startSession(listOf(round.track), 0) }
            return
        }
        // Songs is opened so tracks get loaded, while Game stays on the stack and autoRetry can
        // pick the round up later.
        awaitingRoundRoot = true
        app.navigate(NavDestination.SONGS)
    }

    /**
     * Lists are concatenated in this order and duplicates are kept.
     */
    private fun collectRoundLibrary(): List<Track> = buildList {
        addAll(app.songs.value)
        addAll(app.searchResults.value?.tracks ?: emptyList())
        addAll(app.favoriteSongs.value)
        addAll(app.playlistTracks.value)
        addAll(app.albumTracks.value)
        addAll(app.queueTracks.value)
    }

    // While waiting for a round, start one as soon as any loaded track has a release year.
    private fun autoRetry() {
        if (!awaitingRoundRoot) return
        // autoRetry only runs while the Game screen is on top and no round exists; otherwise it
        // clears the flag, so leaving the game cancels the wait.
        if (screenStack.last() !is Destination.Game) { awaitingRoundRoot = false; return }
        if (state.round != null) { awaitingRoundRoot = false; return }
        // A missing year counts as 0, so only tracks with a year after 1900 trigger a retry.
        if (collectRoundLibrary().any { (it.year ?: 0) > 1900 }) startRoundFromQueue()
    }

    /** Go back one screen; on the base screen, return to Home. */
    private fun popScreen() {
        // The base entry is never popped; Back there switches to Home instead.
        if (screenStack.size > 1) {
            screenStack.removeLast()
        } else {
            selectTab(Tab.HOME)
        }
    }

    private fun switchAlbum(delta: Int) {
        if (currentTabKind() != Tab.ALBUMS) return
        albumSort = if (delta > 0) albumSort.next() else albumSort.prev()
        // Changing the sort replaces the whole stack with a single Albums entry.
        screenStack.clear()
        screenStack.addLast(Destination.Section(Tab.ALBUMS, albumSort))
        app.navigate(albumSort.destination)
        showStatus(albumSort.label)
    }

    private fun reload(dest: Destination) {
        // The cache entry is dropped before navigating, so the reload does not show stale rows.
        listCache.invalidate(dest.key)
        if (dest is Destination.Section) {
            val destination = if (dest.tab == Tab.ALBUMS) albumSort.destination else dest.tab.destination
            destination?.let { app.navigate(it, true) }
            if (dest.tab == Tab.DOWNLOADS) {
                // A failed downloads refresh is swallowed, and the status still says Reloading.
                scope.launch { runCatching { app.downloads.refresh() } }
            }
        }
        showStatus("Reloading")
    }

    private fun moveCursor(dest: Destination, rows: List<TuiRow>, delta: Int) {
        val cursor = cursors[dest.key] ?: Cursor()
        // A multi-row jump keeps only its sign for heading skipping, so a jump of +10 skips
        // headings forward.
        selectRow(dest, rows, cursor.index + delta, delta.coerceIn(-1, 1))
    }

    /**
     * Move [dest]'s cursor to [target], skipping headings in [direction]; if that runs off the list,
     * search the other way from [target].
     */
    private fun selectRow(dest: Destination, rows: List<TuiRow>, target: Int, direction: Int = 1) {
        if (rows.isEmpty()) return
        var index = target.coerceIn(0, rows.size - 1)
        // A direction of 0 searches forward.
        val step = if (direction == 0) 1 else direction
        while (index in rows.indices && rows[index].isHeading) index += step
        // Off the end, search back from the clamped target. For example, if a heading is the last
        // row, the cursor lands on the row above it.
        if (index !in rows.indices) {
            index = target.coerceIn(0, rows.size - 1)
            while (index in rows.indices && rows[index].isHeading) index -= step
        }
        // If every row is a heading, the cursor is left unchanged.
        if (index !in rows.indices) return
        // The scroll offset is kept here; layoutCursor adjusts it at draw time.
        cursors[dest.key] = Cursor(index, cursors[dest.key]?.offset ?: 0)
        onCursorMoved(dest, rows, index)
    }

    // Near the end of the albums list, ask for the next page.
    private fun onCursorMoved(dest: Destination, rows: List<TuiRow>, index: Int) {
        if (dest is Destination.Section && dest.tab == Tab.ALBUMS) {
            // Only the last 10 rows request more: with 50 rows, indices 40 to 49. Every move in
            // that range asks again.
            if (index < rows.size - 10) return
            app.loadMoreAlbums(SortMappings.sortFor(albumSort.destination))
            return
        }
    }

    /** Clamp [dest]'s cursor onto a selectable row and scroll so it fits in [visibleRows]. */
    private fun layoutCursor(dest: Destination, list: RowList, visibleRows: Int): Cursor {
        val rows = list.rows
        if (rows.isEmpty()) return Cursor()
        val cursor = cursors[dest.key] ?: Cursor()
        var index = cursor.index.coerceIn(0, rows.size - 1)
        if (rows[index].isHeading) {
            // If every row is a heading, the clamped index stays.
            index = rows.indexOfFirst { !it.isHeading }.takeIf { it >= 0 } ?: index
        }
        var offset = cursor.offset
        if (index < offset) offset = index
        // This scrolls just enough to show the cursor. For example, index 25 with 10 visible rows
        // and offset 0 gives offset 16.
        if (index >= offset + visibleRows) offset = index - visibleRows + 1
        // This never scrolls past the last full page, and gives 0 when all rows fit.
        val clampedOffset = offset.coerceIn(0, (rows.size - visibleRows).coerceAtLeast(0))
        val result = Cursor(index, clampedOffset)
        cursors[dest.key] = result
        return result
    }

    // Terminal rows left for list content.
    private fun visibleRowCount(): Int = (screen.terminalSize.rows - 3 - 6 - 1).coerceAtLeast(1)

    /** Activate [row]: play tracks and stations, open containers, or run the row's action. */
    private fun activate(row: TuiRow?) {
        val action = row?.subject
        if (action == null || action == Action.NoneAction) return
        when (action) {
            is Action.TrackAction -> {
                app.playTracks(action.tracks, action.index)
                action.tracks.getOrNull(action.index)?.let { showStatus("Playing ${it.title}", MessageLog.EntryKind.PLAYBACK) }
            }
            is Action.QueueEntryAction -> {
                app.player.playIndex(action.index)
                showStatus("Jumped to ${action.track.title}", MessageLog.EntryKind.PLAYBACK)
            }
            is Action.AlbumAction -> withTracksOf(row) { tracks -> playCollection(action, tracks) }
            is Action.PlaylistAction -> withTracksOf(row) { tracks -> playPlaylist(action, tracks) }
            is Action.StationAction -> app.player.playRadio(
                RadioPlayback(
                    stationName = action.station.name, stationId = action.station.id,
                    stationCoverArtId = action.station.coverArtId, homePageUrl = action.station.homePageUrl,
                ),
                action.station.streamUrl,
            )
            is Action.ArtistAction -> pushScreen(Destination.ArtistInfo(action.artist))
            is Action.GenreAction -> pushScreen(Destination.GenreInfo(action.genre))
            is Action.ShelfAction -> pushScreen(Destination.ShelfList(action.shelf))
            is Action.ViewAction -> switchSection(action.view)
            is Action.ThemeAction -> applyTheme(action.palette)
            is Action.ToggleAction -> updateSettings(action.setting)
            is Action.RunSetupAction -> ProgressTracker.getInstance().dismiss()
            Action.NoneAction -> Unit
        }
    }

    /** Delete the item at [index] on the Downloads or Songs section; true when something was deleted. */
    private fun deleteAt(dest: Destination, index: Int): Boolean {
        if (dest !is Destination.Section) return false
        return if (dest.tab == Tab.DOWNLOADS) {
            deletes.downloadIdAt(index)?.let { deletes.deleteDownload(it) } ?: false
        } else if (dest.tab == Tab.SONGS && deletes.songsDeletable()) {
            deletes.songIdAt(index)?.let { deletes.deleteSong(it) } ?: false
        } else {
            false
        }
    }

    /** Open the detail screen for [row]'s subject; rows without one run their action. */
    private fun openInfo(row: TuiRow?) {
        val action = row?.subject
        if (action == null || action == Action.NoneAction) return
        when (action) {
            is Action.AlbumAction -> pushScreen(Destination.AlbumInfo(action.album))
            is Action.ArtistAction -> pushScreen(Destination.ArtistInfo(action.artist))
            is Action.PlaylistAction -> pushScreen(Destination.PlaylistInfo(action.playlist))
            is Action.GenreAction -> pushScreen(Destination.GenreInfo(action.genre))
            is Action.ShelfAction -> pushScreen(Destination.ShelfList(action.shelf))
            is Action.ViewAction -> switchSection(action.view)
            is Action.ThemeAction -> applyTheme(action.palette)
            is Action.ToggleAction -> updateSettings(action.setting)
            is Action.RunSetupAction -> ProgressTracker.getInstance().dismiss()
            is Action.TrackAction -> app.playTracks(action.tracks, action.index)
            is Action.QueueEntryAction -> app.player.playIndex(action.index)
            is Action.StationAction -> activate(row)
            Action.NoneAction -> Unit
        }
    }

    /** Queue [row]'s tracks, either right after the current track or at the end. */
    private fun enqueueRow(row: TuiRow?, playNext: Boolean) {
        val action = row?.subject ?: return
        when (action) {
            is Action.TrackAction -> addToQueue(listOf(action.tracks[action.index]), playNext)
            is Action.AlbumAction, is Action.PlaylistAction -> withTracksOf(row) { tracks -> addToQueue(tracks, playNext) }
            else -> Unit
        }
    }

    private fun addToQueue(tracks: List<Track>, playNext: Boolean) {
        // An empty list queues nothing and shows no status.
        if (tracks.isEmpty()) return
        if (playNext) {
            app.player.playNext(tracks, true)
        } else {
            app.player.enqueue(tracks, true)
        }
        showStatus(if (playNext) "Playing next: ${tracks.size}" else "Added: ${tracks.size}")
    }
}
