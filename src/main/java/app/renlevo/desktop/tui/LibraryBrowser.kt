/*
 * Turns the app's current state into the rows of each TUI screen, choosing a page builder by the
 * Destination it is given. List tabs read the current value of the controller's state flows
 * directly. Album, artist, genre and playlist detail pages go through LoadStateCache, which
 * receives a loader lambda and returns a Loading, Failed or loaded state. The class also keeps
 * mutable view state: the theme, the expanded keys of the Songs and Downloads trees, and the
 * grouped flag. It records the node ids of the last tree it built, so getVisibleId and
 * getDownloadId only answer for rows that buildPage has already produced.
 */
package app.renlevo.desktop.tui

import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.LibraryTree
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.AppCache
import app.renlevo.android.model.SetupWizardTracker
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackModel
import app.renlevo.desktop.AppController
import app.renlevo.desktop.SortMappings
import app.renlevo.desktop.scenes.DurationFormatter
import app.renlevo.desktop.scenes.SizeFormatter

/**
 * Builds the rows each TUI screen shows, from the app's current state.
 */
class LibraryBrowser(
    private val store: AppController,
    private val source: LoadStateCache,
) {

    /**
     * Pages use the monochrome theme until setSettings is called.
     */
    private var settings: Theme = Theme(Theme.ColorMode.MONO)

    /**
     * Re-theme the browser. Pages built afterwards use the new theme.
     */
    fun setSettings(settings: Theme) {
        this.settings = settings
    }

    /** Artist and album keys that are expanded in the Downloads tree. */
    private val expandedKeys: MutableSet<String> = java.util.LinkedHashSet()

    /** Artist and album keys that are expanded in the Songs tree. */
    private val selectedKeys: MutableSet<String> = java.util.LinkedHashSet()

    /** Whether the Songs page shows its tree view. */
    private var grouped = false

    /** Node ids of the Songs tree rows last built, in row order. */
    private var visibleIds: List<String> = emptyList()

    /**
     * Flip the Songs page between the flat list and the tree. Always returns `true`.
     */
    fun toggleGrouped(): Boolean {
        // This affects only the Songs tab, and visibleIds keeps its old ids until that tab is
        // rebuilt as a tree.
        grouped = !grouped
        return true
    }

    val isGrouped: Boolean get() = grouped

    /** The id of the Songs tree row at [index], or null if there is none. */
    fun getVisibleId(index: Int): String? = visibleIds.getOrNull(index)

    /** Expand or collapse an artist or album node of the Songs tree. Returns `false` for any
     *  other kind of key, leaving the set untouched. */
    fun toggleSelected(key: String): Boolean {
        // Keys are matched by prefix alone, so "artist:x" or "album:y" is accepted and a bare
        // track id is rejected.
        if (!key.startsWith("artist:") && !key.startsWith("album:")) return false
        // add returns false when the key is already present, so a second call with the same key
        // collapses the node again.
        if (!selectedKeys.add(key)) selectedKeys.remove(key)
        return true
    }

    /**
     * Downloads-tree counterpart of toggleSelected, with the same prefix rule and toggle
     * behaviour, acting on expandedKeys. The change shows up the next time buildDownloadsPage
     * runs.
     */
    fun toggleExpanded(key: String): Boolean {
        if (!key.startsWith("artist:") && !key.startsWith("album:"))
            return false
        if (!expandedKeys.add(key)) expandedKeys.remove(key)
        return true
    }

    /** Node ids of the Downloads tree rows last built, in row order. */
    private var downloadIds: List<String> = emptyList()

    /**
     * Maps a row index back to a Downloads tree node id. Returns null when the index is out of
     * range, including before the Downloads page has ever been built.
     */
    fun getDownloadId(index: Int): String? = downloadIds.getOrNull(index)

    /** Build every visible row for the current screen. */
    fun buildPage(
        destination: Destination,
        currentId: String?,
        markedIds: Set<String>,
    ): TuiPage = when (destination) {
        is Destination.NowPlaying -> TuiPage()
        is Destination.Game -> TuiPage()
        is Destination.Listening -> TuiPage()
        is Destination.Activity -> TuiPage()
        is Destination.ThemePicker ->
            TuiPage(SettingsRows.themeRows(settings.scheme),
                "${TuiPalette.all.size} themes")
        is Destination.Screen -> buildSectionPage(destination, currentId, markedIds)
        is Destination.ShelfList -> buildAlbumsPage(destination, currentId, markedIds)
        is Destination.AlbumDetail -> buildSimilarPage(destination, currentId, markedIds)
        is Destination.ArtistDetail -> buildArtistPage(destination, currentId, markedIds)
        is Destination.PlaylistDetail -> buildAlbumPage(destination, currentId, markedIds)
        is Destination.GenreDetail -> buildSearchPage(destination, currentId, markedIds)
        is Destination.SearchResults -> searchResultsPage(currentId, markedIds)
    }

    /**
     * Builds the top-level tabs. HOME, ALBUMS, ARTISTS, SONGS, PLAYLISTS, GENRES, RADIOS and
     * FAVORITES carry the tab's loading flag and message. DOWNLOADS, QUEUE and SETTINGS ignore
     * them.
     */
    private fun buildSectionPage(
        destination: Destination.Screen,
        currentId: String?,
        markedIds: Set<String>,
    ): TuiPage {
        // The tab's load target decides whether the page shows as loading and which message it carries.
        val key = destination.screen.target
        // The variable named downloaded holds whether the tab is loading: it is true when the
        // tab's target name is in loadingTargets. A tab without a target is never loading and has
        // no message.
        val downloaded = key != null && store.loadingTargets().value.contains(key.name)
        val estimate = if (key != null) store.targetMessages().value[key.name] else null
        return when (destination.screen) {
            Tab.HOME -> TuiPage(buildHomeItems(), loading = downloaded, message = estimate)
            Tab.ALBUMS -> {
                // Albums are stored per sort order, so the page's order is mapped through
                // SortMappings first. An order with no entry yet gives an empty list rather than
                // null.
                val albums = store.albumsBySort().value[SortMappings.toSortOrder(destination.order.source)] ?: emptyList()
                val albumRows: List<TuiRow> = albums.map { album -> toAlbumRow(album) }
                TuiPage(albumRows, pluralize(albums.size, "album", "albums"), downloaded, estimate)
            }
            Tab.ARTISTS -> {
                val list = store.artists().value
                val artistRows: List<TuiRow> = list.map { artist -> toArtistRow(artist) }
                TuiPage(artistRows, pluralize(list.size, "artist", "artists"), downloaded, estimate)
            }
            Tab.SONGS -> {
                val list = store.songs().value
                // The grouped flag chooses between the tree and the flat list; the flat rows are
                // not numbered.
                if (grouped) buildTrackTreePage(list, markedIds, downloaded, estimate)
                else TuiPage(toTrackRows(list, currentId, markedIds, false), pluralize(list.size, "song", "songs"), downloaded, estimate)
            }
            Tab.PLAYLISTS -> {
                // Playlists go through excludeDefaultGenres and then mergePlaylists, which also
                // receives the saved settings and the server config, before any rows are made.
                val filtered = AppCache.excludeDefaultGenres(store.playlists().value)
                val sorted: List<Playlist> = app.renlevo.desktop.mergePlaylists(filtered, filtered, store.settingsStore.state.value, store.serverConfig().value)
                val playlistRows: List<TuiRow> = sorted.map { playlist: Playlist ->
                    TuiRow(
                        primary = playlist.name,
                        secondary = playlist.owner,
                        trailing = playlist.songCount?.let { n -> pluralize(n, "song", "songs") },
                        subject = Action.OfPlaylist(playlist),
                    )
                }
                TuiPage(playlistRows, pluralize(sorted.size, "playlist", "playlists"), downloaded, estimate)
            }
            Tab.GENRES -> {
                val list = store.genres().value
                val genreRows: List<TuiRow> = list.map { genre: Genre ->
                    TuiRow(primary = genre.name, trailing = genre.songCount?.let { n -> pluralize(n, "song", "songs") }, subject = Action.OfGenre(genre))
                }
                TuiPage(genreRows, pluralize(list.size, "genre", "genres"), downloaded, estimate)
            }
            Tab.RADIOS -> {
                val list = store.radioStations().value
                val stationRows: List<TuiRow> = list.map { station: RadioStation ->
                    TuiRow(primary = station.name, secondary = station.homePageUrl, subject = Action.OfStation(station))
                }
                TuiPage(stationRows, pluralize(list.size, "station", "stations"), downloaded, estimate)
            }
            Tab.FAVORITES -> buildFavoritesPage(currentId, markedIds, downloaded, estimate)
            Tab.DOWNLOADS -> buildDownloadsPage(currentId)
            Tab.QUEUE -> buildQueuePage(currentId, markedIds)
            Tab.SETTINGS -> buildSettingsPage()
        }
    }

    /**
     * The Settings tab, built from the current theme, the saved settings and the server config.
     */
    private fun buildSettingsPage(): TuiPage {
        // Reads the settings snapshot once, so all the facts below come from the same state.
        val snap = store.settingsStore.state.value
        val config: ServerConfig? = store.serverConfig().value
        val facts = SettingsRows.Facts(
            settings.scheme,
            settings.colorDepth,
            snap.library.showTrackPosition,
            snap.showQualityBadge,
            snap.showListenerCounts,
            config?.baseUrl,
            config?.username,
            SetupWizardTracker.getInstance().activeFlow.value,
            snap.offlineOnly,
        )
        return TuiPage(SettingsRows.buildRows(facts))
    }

    /**
     * Home always starts with four fixed entry rows. After them comes one row per HomeCategory, in
     * enum order, whenever that category has something to show or is still loading.
     */
    private fun buildHomeItems(): List<TuiRow> {
        val sections = store.homeShelves().value
        val out = ArrayList<TuiRow>()
        out.add(
            TuiRow(
                "Now Playing", trailing = "big",
                subject = Action.OfView(Destination.NowPlaying)
            )
        )
        out.add(
            TuiRow(
                "Listening", trailing = "heatmap",
                subject = Action.OfView(Destination.Listening)
            )
        )
        out.add(
            TuiRow(
                "Guess the Year", trailing = "game",
                subject = Action.OfView(Destination.Game)
            )
        )
        out.add(
            TuiRow(
                "Activity", trailing = "this session",
                subject = Action.OfView(Destination.Activity)
            )
        )
        for (category in HomeCategory.entries) {
            val sortType = category.toSortType()
            if (sortType != null) {
                // A shelf key that is present but empty is dropped. A missing key shows "loading",
                // and a shelf of 3 albums shows "3 albums".
                val hasShelf = sections.containsKey(sortType)
                val shelfSize = sections[sortType]?.size ?: 0
                if (hasShelf && shelfSize == 0) continue
                out.add(
                    TuiRow(
                        category.label, trailing = if (hasShelf) pluralize(
                            shelfSize,
                            "album",
                            "albums"
                        ) else "loading",
                        subject = Action.OfShelf(category)
                    )
                )
            } else {
                // Track mixes have no loading state: an empty mix is simply left off the Home
                // list.
                val trackMix = tracksForMix(category)
                if (trackMix.isNotEmpty()) {
                    out.add(
                        TuiRow(
                            category.label,
                            trailing = pluralize(trackMix.size, "song", "songs"),
                            subject = Action.OfShelf(category)
                        )
                    )
                }
            }
        }
        return out
    }

    /**
     * Categories without a mix source yield an empty list. For BECAUSE, the pair's second part
     * holds the tracks and its first part holds the message used on the shelf page.
     */
    private fun tracksForMix(category: HomeCategory): List<Track> = when (category) {
        HomeCategory.ON_THIS_DAY -> store.onThisDay().value
        HomeCategory.REPLAY -> store.replay().value
        HomeCategory.DISCOVER -> store.discover().value
        HomeCategory.YOUR_MIXES -> store.yourMixes().value
        HomeCategory.BECAUSE -> store.becauseYouListened().value?.second ?: emptyList()
        HomeCategory.FROM_LASTFM -> store.fromLastFm().value
        else -> emptyList()
    }

    /**
     * A Home shelf page: albums for the album shelves, tracks for the track mixes.
     */
    private fun buildAlbumsPage(
        destination: Destination.ShelfList,
        currentId: String?,
        markedIds: Set<String>,
    ): TuiPage {
        val sortType = destination.shelf.toSortType()
        return if (sortType != null) {
            val albums = store.homeShelves().value[sortType] ?: emptyList<Album>()
            val rows = albums.map { album -> toAlbumRow(album) }
            // An empty shelf is marked as loading, so it is never shown as an empty page.
            TuiPage(rows, pluralize(albums.size, "album", "albums"), albums.isEmpty())
        } else {
            val list = tracksForMix(destination.shelf)
            // Only the BECAUSE shelf gets a message, taken from the first part of the
            // becauseYouListened pair.
            TuiPage(toTrackRows(list, currentId, markedIds, false), pluralize(list.size, "song", "songs"), message = if (destination.shelf === HomeCategory.BECAUSE) store.becauseYouListened().value?.first else null)
        }
    }

    /** The starred page: albums, artists and songs, each under its own header. */
    private fun buildFavoritesPage(
        currentId: String?,
        markedIds: Set<String>,
        downloaded: Boolean,
        estimate: String?,
    ): TuiPage {
        // Favourites not loaded yet show as loading rather than as empty; a failed load, as its message.
        val fav = store.favorites().value
            ?: return TuiPage(loading = estimate == null, message = estimate)
        // Each section, with its header, is added only when it has entries, so a missing kind of
        // item leaves no stray header.
        val rows = ArrayList<TuiRow>()
        if (fav.albums.isNotEmpty()) {
            rows.add(header("Albums"))
            rows.addAll(fav.albums.map { toAlbumRow(it) })
        }
        if (fav.artists.isNotEmpty()) {
            rows.add(header("Artists"))
            rows.addAll(fav.artists.map { toArtistRow(it) })
        }
        if (fav.tracks.isNotEmpty()) {
            rows.add(header("Songs"))
            rows.addAll(toTrackRows(fav.tracks, currentId, markedIds, false))
        }
        // A target message takes priority over the empty-state text. Otherwise "Nothing starred
        // yet." appears only when isEmptyResult says the favourites are empty.
        val empty = estimate ?: if (app.renlevo.android.model.SearchEmptiness.isEmptyResult(fav)) "Nothing starred yet." else null
        return TuiPage(rows, null, downloaded, empty)
    }

    /**
     * Merges finished, downloading and queued downloads into one artist/album/track tree. Each id
     * appears once, and finished wins over downloading and queued.
     */
    private fun buildDownloadsPage(currentId: String?): TuiPage {
        val downloaded = store.downloads.records.value
        val inflight = store.downloads.inFlight.value
        val queued = store.downloads.queuedTitles.value.keys

        // The finished downloads as playable tracks, in record order.
        val downloadedTracks = downloaded.map { record -> toTrack(record) }

        // Finished, downloading and queued entries, flattened into one list for the tree.
        val downloadedById = mutableMapOf<String, Int>()
        // Maps each track id to its index in downloaded, which is also its index in
        // downloadedTracks, since both lists share that order. If an id repeats, the last index
        // wins.
        downloaded.forEachIndexed { index, record -> downloadedById[record.trackId] = index }
        val all = buildList {
            for (record in downloaded) {
                add(
                    TrackModel.Entry(
                        trackId = record.trackId, title = record.title, artist = record.artist, album = record.album,
                        state = TrackModel.DownloadState.DONE, bytes = record.sizeBytes,
                    )
                )
            }
            // In progress, unless already finished.
            for ((id, title) in store.downloads.downloadingTitles.value) {
                // Only finished ids are checked here, so an id that is downloading but not
                // finished still gets a DOWNLOADING entry.
                if (id !in downloadedById) {
                    add(
                        TrackModel.Entry(
                            trackId = id, title = title,
                            artist = null, album = null, state = TrackModel.DownloadState.DOWNLOADING
                        )
                    )
                }
            }
            // Queued: neither finished nor in flight.
            for ((id, title) in store.downloads.queuedTitles.value) {
                // Queued ids are checked against both finished ids and the in-flight set.
                if (id !in downloadedById && id !in inflight) {
                    add(
                        TrackModel.Entry(
                            trackId = id, title = title,
                            artist = null, album = null, state = TrackModel.DownloadState.QUEUED
                        )
                    )
                }
            }
        }

        // Only nodes under expanded keys come back. Their ids are stored in row order so a
        // selected row index can be turned back into a node id.
        val visible = TrackModel.buildNodes(all, expandedKeys)
        downloadIds = visible.map { n -> n.id }

        val rows = visible.map { node ->
            val track = node.trackId?.let { id -> downloadedById[id] }
            // Indents by two spaces per depth level, before the expansion marker.
            val prefix = "  ".repeat(node.depth)
            val mark = downloadPrefix(node)
            val primary = buildString { append(prefix); append(mark); append(node.label) }

            TuiRow(
                primary = primary,
                secondary = null,
                trailing = downloadStatus(node),
                // Only a finished track has a file to play.
                subject = if (track != null) Action.OfTrack(downloadedTracks, track)
                else Action.None,
                trackId = node.trackId,
                downloaded = node.state == TrackModel.DownloadState.DONE,
            )
        }
        // Summary line for the whole download set.
        val roll = TrackModel.describeStatus(all)
        // An empty status summary becomes a null subtitle, and a tree with no rows shows "Nothing
        // downloaded yet."
        return TuiPage(
            rows,
            roll.ifEmpty { null },
            message = if (rows.isEmpty()) "Nothing downloaded yet." else null,
        )
    }

    /**
     * The Songs page as a tree of artists, albums and tracks.
     */
    private fun buildTrackTreePage(
        list: List<Track>,
        markedIds: Set<String>,
        downloaded: Boolean,
        estimate: String?,
    ): TuiPage {
        // Lets a tree node's track id find its position in list for Action.OfTrack; a repeated id
        // keeps its last index.
        val indexById = mutableMapOf<String, Int>()
        list.forEachIndexed { index, track -> indexById[track.id] = index }
        // selectedKeys decides which artist and album nodes are open, and the predicate reports
        // which tracks count as downloaded.
        val nodes = LibraryTree.buildNodes(list, selectedKeys) { id -> id in markedIds }
        // Row order here is what getVisibleId indexes into.
        visibleIds = nodes.map { n -> n.id }

        val rows = nodes.map { node ->
            val track = node.trackId?.let { id -> indexById[id] }
            TuiRow(
                primary = "  ".repeat(node.depth) + rowPrefix(node) + node.label,
                secondary = null,
                trailing = rowDetail(node),
                subject = if (track != null) Action.OfTrack(list, track)
                else Action.None,
                trackId = node.trackId,
                downloaded = node.trackId != null && node.trackId in markedIds,
            )
        }
        // The summary covers the whole list, not just the rows currently expanded.
        val summary = LibraryTree.summarize(list) { id -> id in markedIds }
        return TuiPage(
            rows,
            summary.ifEmpty { null },
            downloaded,
            estimate ?: if (rows.isEmpty()) "Nothing in the library yet." else null,
        )
    }

    /**
     * The play queue, one row per entry, numbered by position.
     */
    private fun buildQueuePage(
        currentId: String?,
        markedIds: Set<String>,
    ): TuiPage {
        // Queue rows are numbered from 1 by queue position; each row's subject carries its 0-based
        // index and the track.
        val queueState = store.player.state.value
        val rows = ArrayList<TuiRow>()
        var position = 0
        for (track in queueState.queue) {
            // The post-increment gives a 0-based index for the action while the leading text shows
            // index + 1.
            val index = position++
            rows.add(
                TuiRow(
                    primary = track.title, secondary = track.artist, trailing = DurationFormatter.formatDuration(track.duration ?: 0), leading = (index + 1).toString(), subject = Action.OfQueueEntry(index, track), trackId = track.id, starred = store.trackStars().value.isFavorite(track.id, track.isStarred), downloaded = markedIds.contains(track.id)
                )
            )
        }
        // Counts entries after the current one. A queue of 10 at index 3 leaves 6. An index of -1
        // is clamped to 0 by the inner maxOf and leaves 10, and the outer maxOf keeps the result
        // from going below 0.
        val left = queueState.queue.size - maxOf(queueState.index + 1, 0)
        return TuiPage(rows, if (rows.isEmpty()) null else "${maxOf(left, 0)} to go", message = if (rows.isEmpty()) "The queue is empty." else null)
    }

    /**
     * The loader lambda runs through LoadStateCache under the destination's key and fetches the
     * artist's albums and tracks. Any state other than the three handled gives an empty page.
     */
    private fun buildArtistPage(
        destination: Destination.ArtistDetail,
        currentId: String?,
        markedIds: Set<String>,
    ): TuiPage = when (val state = source.loadArtistPage(destination.key) {
        val page = store.loadArtistAlbums(destination.artist.id)
        LoadStateCache.LoadState.ArtistPage(page.albums, page.tracks)
    }) {
        is LoadStateCache.LoadState.Loading -> TuiPage(loading = true)
        is LoadStateCache.LoadState.Failed -> TuiPage(message = state.message)
        is LoadStateCache.LoadState.ArtistPage -> {
            val rows = ArrayList<TuiRow>()
            if (state.songs.isNotEmpty()) {
                rows.add(header("Songs"))
                rows.addAll(toTrackRows(state.songs, currentId, markedIds, false))
                // The "Albums" header is added only when a Songs section comes first. An artist
                // with no songs lists its albums without a header.
                if (state.albums.isNotEmpty()) rows.add(header("Albums"))
            }
            rows.addAll(state.albums.map { album -> toAlbumRow(album) })
            // The subtitle counts albums only, even when songs are shown as well.
            TuiPage(rows, pluralize(state.albums.size, "album", "albums"))
        }
        else -> TuiPage()
    }

    /**
     * Lists a genre's tracks, loaded by genre name under the destination's key.
     */
    private fun buildSearchPage(
        destination: Destination.GenreDetail,
        currentId: String?,
        markedIds: Set<String>,
    ): TuiPage = when (val state = source.loadTracks(destination.key) { store.loadTracksByGenre(destination.genre.name) }) {
        is LoadStateCache.LoadState.Loading -> TuiPage(loading = true)
        is LoadStateCache.LoadState.Failed -> TuiPage(message = state.message)
        is LoadStateCache.LoadState.Tracks -> TuiPage(toTrackRows(state.tracks, currentId, markedIds, false), tracksSummary(state.tracks))
        else -> TuiPage()
    }

    /**
     * An album: its tracks, numbered, under a subtitle of artist, year and length.
     */
    private fun buildSimilarPage(
        destination: Destination.AlbumDetail,
        currentId: String?,
        markedIds: Set<String>,
    ): TuiPage = when (val state = source.loadTracks(destination.key) {
        // If loadAlbum returns null, the loader yields an empty track list.
        store.loadAlbum(destination.album.id)?.second ?: emptyList()
    }) {
        is LoadStateCache.LoadState.Loading -> TuiPage(loading = true)
        is LoadStateCache.LoadState.Failed -> TuiPage(message = state.message)
        is LoadStateCache.LoadState.Tracks -> {
            // Album rows are numbered by track number and drop the artist column, because the
            // subtitle already names the artist.
            TuiPage(
                toTrackRows(state.tracks, currentId, markedIds, true),
                toAlbumSubtitle(destination.album, state.tracks)
            )
        }

        else -> TuiPage()
    }

    /**
     * When api() returns null, the loader yields an empty list instead of failing.
     */
    private fun buildAlbumPage(
        destination: Destination.PlaylistDetail,
        currentId: String?,
        markedIds: Set<String>,
    ): TuiPage = when (val state = source.loadTracks(destination.key) { store.api()?.fetchPlaylistWithTracks(destination.playlist.id)?.second ?: emptyList() }) {
        is LoadStateCache.LoadState.Loading -> TuiPage(loading = true)
        is LoadStateCache.LoadState.Failed -> TuiPage(message = state.message)
        // A playlist's rows are numbered by their place in it, not by their albums' track numbers.
        is LoadStateCache.LoadState.Tracks ->
            TuiPage(toTrackRows(state.tracks, currentId, markedIds, false).mapIndexed { i, row -> row.copy(leading = "${i + 1}") }, tracksSummary(state.tracks))
        else -> TuiPage()
    }

    /** Search results, grouped under "Artists", "Albums" and "Songs" headers. */
    private fun searchResultsPage(
        currentId: String?,
        markedIds: Set<String>,
    ): TuiPage {
        // An ongoing search shows as loading even if older results are present.
        if (store.searching().value) return TuiPage(loading = true)
        // Null results and results with every section empty both end in "Nothing found.".
        val results = store.searchResults().value
            ?: return TuiPage(message = "Nothing found.")
        val rows = ArrayList<TuiRow>()
        if (results.artists.isNotEmpty()) {
            rows.add(header("Artists"))
            rows.addAll(results.artists.map { artist -> toArtistRow(artist) })
        }
        if (results.albums.isNotEmpty()) {
            rows.add(header("Albums"))
            rows.addAll(results.albums.map { album -> toAlbumRow(album) })
        }
        if (results.tracks.isNotEmpty()) {
            rows.add(header("Songs"))
            rows.addAll(toTrackRows(results.tracks, currentId, markedIds, false))
        }
        return TuiPage(rows, message = if (rows.isEmpty()) "Nothing found." else null)
    }

    /**
     * The star state comes from albumStars, which is passed the album's own isStarred flag along
     * with its id.
     */
    private fun toAlbumRow(album: Album): TuiRow = TuiRow(
        primary = album.name,
        secondary = album.artist,
        trailing = album.year?.toString(),
        subject = Action.OfAlbum(album),
        starred = store.albumStars().value.isFavorite(album.id, album.isStarred),
    )

    private fun toArtistRow(artist: Artist): TuiRow = TuiRow(
        primary = artist.name,
        trailing = artist.albumCount?.let { n -> pluralize(n, "album", "albums") },
        subject = Action.OfArtist(artist),
        starred = store.artistStars().value.isFavorite(artist.id, artist.isStarred),
    )

    /**
     * Shared by every flat track list. Each row's subject holds the whole list and the row's
     * index, so playback can start within that list.
     */
    private fun toTrackRows(
        list: List<Track>,
        currentId: String?,
        markedIds: Set<String>,
        numbered: Boolean,
    ): List<TuiRow> = list.mapIndexed { index, track ->
        TuiRow(
            primary = track.title,
            secondary = if (numbered) null else track.artist,
            trailing = DurationFormatter.formatDuration(track.duration ?: 0),
            leading = if (numbered) (track.trackNumber ?: (index + 1)).toString() else null,
            subject = Action.OfTrack(list, index),
            trackId = track.id,
            starred = store.trackStars().value.isFavorite(track.id, track.isStarred),
            downloaded = markedIds.contains(track.id),
        )
    }

    /**
     * Header rows carry no subject.
     */
    private fun header(label: String): TuiRow = TuiRow(
        primary = label, isHeading = true,
    )

    /**
     * Joins whichever parts exist with " - ", for example artist, year, then "10 songs, <total>".
     * An album with no artist or year shows only the song summary.
     */
    private fun toAlbumSubtitle(album: Album, list: List<Track>): String {
        val parts = ArrayList<String>()
        album.artist?.let { artist -> parts.add(artist) }
        album.year?.let { year -> parts.add(year.toString()) }
        parts.add(tracksSummary(list))
        return parts.joinToString(" - ")
    }

    /**
     * Null durations count as 0. The total is appended only when it is positive, so "2 songs"
     * stands alone if no track has a duration.
     */
    private fun tracksSummary(list: List<Track>): String {
        var total = 0
        for (track in list) total += track.duration ?: 0
        val count = pluralize(list.size, "song", "songs")
        return if (total > 0) count + ", " + DurationFormatter.formatDuration(total) else count
    }

    /**
     * Only exactly 1 takes the singular, so 0 gives "0 songs".
     */
    private fun pluralize(n: Int, singular: String, plural: String): String =
        if (n == 1) "$n $singular" else "$n $plural"

    /** Expansion marker for a Songs tree row; tracks get plain indent. */
    private fun rowPrefix(node: LibraryTree.Node): String =
        when {
            // Depth 2 and deeper are track rows; they get two spaces, the same width as the
            // markers, so labels line up. Shallower nodes show the expanded marker when open and
            // the collapsed one otherwise.
            node.depth >= 2 -> "  "
            node.id in selectedKeys -> "\u25be "
            else -> "\u25b8 "
        }

    /**
     * Same marker rule as rowPrefix, but open state is read from expandedKeys for the Downloads
     * tree.
     */
    private fun downloadPrefix(node: TrackModel.Node): String =
        when {
            node.depth >= 2 -> "  "
            node.id in expandedKeys  -> "\u25be "
            else -> "\u25b8 "
        }

    /**
     * The detail column of a Songs tree row: the duration for a track; for an artist or album,
     * song count, total duration and how many of its songs are downloaded.
     */
    private fun rowDetail(node: LibraryTree.Node): String {
        // Track rows show only their duration, with a null duration shown as 0.
        if (node.depth >= 2) return DurationFormatter.formatDuration(node.seconds ?: 0)
        val here = when {
            // Full download is checked first. A partial one shows, for example, "  3/12 here", and
            // none adds nothing.
            node.isFullyDownloaded -> "  all here"
            node.downloaded > 0 -> "  ${node.downloaded}/${node.songs} here"
            else -> ""
        }

        // Artist and album rows join the song count, total duration and download part, separated
        // by two spaces.
        return "${pluralize(node.songs, "song", "songs")}  ${DurationFormatter.formatDuration(node.seconds ?: 0)}$here"
    }

    private fun downloadStatus(node: TrackModel.Node): String {
        // A track row shows its file size when finished and the size is known, falling back to
        // "done", or else its state word.
        if (node.depth >= 2) {
            return when (node.state) {
                TrackModel.DownloadState.DONE -> node.bytes?.let { SizeFormatter.formatBytes(it) } ?: "done"
                TrackModel.DownloadState.DOWNLOADING -> "downloading"
                TrackModel.DownloadState.QUEUED -> "queued"
                TrackModel.DownloadState.FAILED -> "failed"
            }
        }
        // Group rows start from done/total, for example "3/12". DOWNLOADING appends progress * 100
        // truncated to an int, so 0.425 shows as "3/12  42%".
        val counts = "${node.done}/${node.total}"
        return when (node.state) {
            TrackModel.DownloadState.DONE -> counts
            TrackModel.DownloadState.DOWNLOADING -> "$counts  ${(node.progress * 100).toInt()}%"
            TrackModel.DownloadState.QUEUED -> "$counts  queued"
            TrackModel.DownloadState.FAILED -> "$counts  failed"
        }
    }
}
