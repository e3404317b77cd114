package app.renlevo.desktop.tui

import app.renlevo.android.model.Track
import app.renlevo.desktop.AppController
import app.renlevo.desktop.session.SessionStore
import app.renlevo.desktop.tui.EntryKind
import com.googlecode.lanterna.screen.Screen
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TuiController internal constructor(
    private val app: AppController,
    private val screen: Screen,
    private val scope: CoroutineScope,
    private val pageBuilder: PageBuilder,
) {
    private var viewMode: ViewMode = ViewMode.SONGS
    private var lyricIndex: Int = -1
    private var sessionStore: SessionStore = SessionStore()

    private val screenStack: ArrayDeque<Destination> = ArrayDeque(listOf(Destination.PlaylistsHome2))
    private val cursors: HashMap<String, Cursor> = HashMap()
    private val filterText: HashMap<String, String> = HashMap()

    private var overlay: Overlay = Overlay.None

    // ── key handling ─────────────────────────────────────────────────────

    private fun toggleFavorite(row: TuiRow?) {
        val subject = row?.subject ?: return
        val nowFavorite = when (subject) {
            is Action.TrackAction -> {
                val track = subject.tracks[subject.index]
                // The state is read before the toggle, so the value this branch yields is the
                // state prior to the change.
                val wasLiked = app.isTrackFavorite(track)
                app.toggleTrackFavorite(track)
                wasLiked
            }
            is Action.QueueEntryAction -> {
                val wasLiked = app.isTrackFavorite(subject.track)
                app.toggleTrackFavorite(subject.track)
                wasLiked
            }
            is Action.AlbumAction -> {
                val wasAlbum = app.isAlbumFavorite(subject.album)
                app.toggleAlbumFavorite(subject.album)
                wasAlbum
            }
            is Action.ArtistAction -> {
                val wasArtist = app.isArtistFavorite(subject.artist)
                app.toggleArtistFavorite(subject.artist)
                wasArtist
            }
            else -> return
        }
        // The flag holds the state before the toggle, so true means the item was a favorite and
        // has just been removed.
        showStatus(if (nowFavorite) "Removed from Favorites" else "Added to Favorites")
    }

    private fun playSelected(row: TuiRow?) {
        if (row == null) return
        val subject = row.subject ?: return
        when (subject) {
            is Action.TrackAction -> downloadTracks(listOf(subject.tracks[subject.index]))
            is Action.QueueEntryAction -> downloadTracks(listOf(subject.track))
            is Action.AlbumAction -> withTracksOf(row) { downloadTracks(it) }
            is Action.PlaylistAction -> withTracksOf(row) { downloadTracks(it) }
            else -> Unit
        }
    }

    private fun downloadTracks(tracks: List<Track>) {
        if (tracks.isEmpty()) return
        val label = if (tracks.size == 1) tracks.first().title else "${tracks.size} songs"
        showStatus("Downloading $label")
        scope.launch {
            val ok = runCatching { app.downloads.download(tracks) }.isSuccess
            if (ok) showStatus("Downloaded $label") else showStatus("Download failed: $label", EntryKind.TROUBLE)
        }
    }

    /** Remove just the highlighted Queue entry. */
    private fun removeFromQueue(row: TuiRow?) {
        val entry = row?.subject as? Action.QueueEntryAction ?: return
        app.player.removeQueueItem(entry.index)
    }

    private fun withTracksOf(row: TuiRow, action: (List<Track>) -> Unit) {
        val subject = row.subject
        scope.launch {
            // A missing api, an unsupported subject or a failed fetch all end up as an empty list,
            // which is reported as nothing to play.
            val tracks = runCatching {
                when (subject) {
                    is Action.AlbumAction -> app.api?.getAlbumWithSongs(subject.album.id)?.second
                    is Action.PlaylistAction -> app.api?.fetchPlaylistWithTracks(subject.playlist.id)?.second
                    else -> null
                }.orEmpty()
            }.getOrElse { emptyList() }
            if (tracks.isEmpty()) showStatus("Nothing to play", EntryKind.TROUBLE) else action(tracks)
        }
    }

    private fun seek(deltaMs: Long) {
        val state = app.player.state.value
        // Live streams and an unknown or zero duration have no range to seek within.
        if (state.isLiveStream || state.durationMs <= 0) return
        // The clamp keeps the target inside the track: at 5000 ms with a delta of -10000, it seeks
        // to 0.
        app.player.seekTo((app.player.positionMs + deltaMs).coerceIn(0, state.durationMs))
    }

    private fun adjustVolume(delta: Float) {
        val v = (app.player.volume.value + delta).coerceIn(0f, 1f)
        app.player.setVolume(v)
        // Volume is stored from 0 to 1 and shown from 0 to 100, so 0.75 shows as 75.
        showStatus("Volume ${(v * 100).toInt()}", EntryKind.PLAYBACK)
    }

    // ── search ───────────────────────────────────────────────────────────

    private fun submitSearch() {
        if (overlay != Overlay.Browse) return
        val query = app.pendingSearchQuery.value ?: return
        // The pending query is cleared first, so a repeat submit returns early instead of
        // searching again.
        app.clearPendingSearchQuery()
        runSearch(query)
    }

    private fun runSearch(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        app.setSearchQuery(q)
        app.search()
        pushScreen(Destination.SearchResults2(q))
    }

    // ── per-screen text filter (`/`) ──────────────────────────────────────

    /** Re-scope [text] to the screen currently on top of the stack. */
    private fun setScreenFilter(text: String) {
        // Filters are stored per destination key, so each screen keeps its own text. The stack
        // starts with one entry, so last() has a screen to read.
        val key = screenStack.last().key
        if (text.isBlank()) filterText.remove(key) else filterText[key] = text
        // The cursor is reset because the old position may point past the end of the newly
        // filtered rows.
        cursors[key] = Cursor()
    }

    /**
     * Apply the screen's filter to a freshly built page. A row matches on its
     * title or its detail column, header rows left with no row under them are
     * hidden, and the page subtitle notes the match count.
     */
    private fun filteredPage(destination: Destination): TuiPage {
        val playingId = app.player.state.value.currentTrack?.id
        val downloadedIds = app.downloads.records.value.mapTo(HashSet()) { it.trackId }
        val page = pageBuilder.build(destination, playingId, downloadedIds)
        // Locale.ROOT keeps case folding the same whatever the default locale is, matching how
        // titles and details are lowered below.
        val needle = filterText[destination.key]?.trim()?.lowercase(Locale.ROOT)
        if (needle.isNullOrEmpty()) return page
        val matched = page.rows.filter { row ->
            row.isHeader ||
                row.title.lowercase(Locale.ROOT).contains(needle) ||
                row.detail?.lowercase(Locale.ROOT)?.contains(needle) == true
        }
        // A header is kept only when the next matched row is a regular row. For H1, H2, a, H1 is
        // dropped and H2 stays; a trailing header is also dropped.
        val visible = matched.filterIndexed { index, row ->
            !row.isHeader || matched.getOrNull(index + 1)?.isHeader == false
        }
        return page.copy(
            rows = visible,
            subtitle = "${visible.count { !it.isHeader }} of ${page.rows.count { !it.isHeader }}",
        )
    }

    // Steps through the tabs of the current layout; landing on lyrics jumps to the current line.
    private fun switchTab(step: Int) {
        val layout = buildLayout()
        if (layout.tabs.size <= 1) {
            showStatus("Nothing to tab to on this screen. w opens the side panes.", EntryKind.TROUBLE)
            return
        }
        viewMode = layout.cycleTab(viewMode, step)
        // A negative index from currentLyricIndex is raised to 0, so the view opens on the first
        // line.
        if (viewMode == ViewMode.LYRICS) lyricIndex = currentLyricIndex().coerceAtLeast(0)
    }

    private fun adjustSideColumn(step: Int) {
        if (!shouldShowScreen()) {
            showStatus("The side panes are off on this screen. w turns them on.")
            return
        }
        PaneLayout.setSideSlotWidth(PaneLayout.sideSlotWidth() + step)
        showStatus("Side column ${PaneLayout.sideSlotWidth()} columns")
    }

}
