package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Genre
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.SortMode2
import app.renlevo.android.model.Track
import app.renlevo.desktop.DesktopColors
import kotlinx.coroutines.CoroutineScope

@androidx.compose.runtime.Composable
private fun TrackRow(
    currentTrackId: String?,
    item: Track,
    favorites: FavoriteIds,
    onDispatchWhenActive: ((Track) -> Unit)?,
    selectedIds: Set<String>,
    onSelectMode: ((Track) -> Unit)?,
    counts: Map<String, Int>,
    onArtistClick: ((Track) -> Unit)?,
    selectionState: SongListSelectionState,
    selectionTracks: List<Track>,
    index: Int,
    onPlay: () -> Unit,
    contentOverride: (
        track: Track,
        index: Int,
        favorite: Boolean,
        showDivider: Boolean,
    ) -> Unit,
    allTracks: List<Track>,
    dispatchEnabled: Boolean,
) {
    // A null current id marks no row as playing.
    val isSelected = currentTrackId != null && item.id == currentTrackId
    val favorite = favorites.isFavorite(item.id, item.isStarred)
    // The dispatcher is only offered to the row while dispatching is enabled.
    val dispatch = if (onDispatchWhenActive != null && dispatchEnabled) onDispatchWhenActive else null
    // This is keyed on both the dispatcher and the item, so a reused row never dispatches the
    // track it showed before.
    val onClick = dispatch?.let { d ->
        androidx.compose.runtime.remember(d, item) {
            {
                d(item)
            }
        }
    }
    val inSelection = item.id in selectedIds
    val onLongPress = onSelectMode?.let { select ->
        androidx.compose.runtime.remember(select, item) {
            {
                select(item)
            }
        }
    }

    // Tracks missing from counts show zero.
    val count = counts[item.id] ?: 0

    // This is keyed only on the callback, because the track arrives as a parameter rather than
    // being captured, so one lambda serves every row.
    val openArtist = onArtistClick?.let { open ->
        androidx.compose.runtime.remember(open) {
            { track: Track -> open(track) }
        }
    }

    val rowSelected = selectionState.isSelected(item.id)

    // The selection's tracks are only handed to the row when there is more than one.
    val rowTracks = if (selectionTracks.size > 1) selectionTracks else null

    // This is rebuilt when the selection state, the item or the list changes, so playTrack always
    // sees the current list.
    val onRowSelect = androidx.compose.runtime.remember(
        selectionState,
        item,
        allTracks,
    ) {
        { mode: SelectionMode ->
            playTrack(
                selection = selectionState,
                selected = item,
                allTracks = allTracks,
                mode = mode,
            )
        }
    }

    renderLibraryTrackRow(
        item,
        index,
        isSelected,
        onPlay,
        contentOverride,
        null,
        false,
        favorite,
        onClick,
        rowSelected,
        null,
        count,
        inSelection,
        false,
        onLongPress,
        openArtist,
        onArtistClick,
        null,
        0,
        false,
        false,
        rowTracks,
        onRowSelect,
    )
}

@androidx.compose.runtime.Composable
private fun TrackGridItem(
    allTracks: List<Track>,
    playTracks: (List<Track>, Int) -> Unit,
    selection: SongListSelectionState,
    loadTracksForSelection: ((Track, () -> Unit) -> List<Track>)?,
    currentTrackId: String?,
    favorites: FavoriteIds,
    onPlay: ((Track) -> Unit)?,
    selectedIds: Set<String>,
    onSelectMode: ((Track) -> Unit)?,
    counts: Map<String, Int>,
    onArtistClick: ((Track) -> Unit)?,
    contentOverride: (
        track: Track,
        index: Int,
        favorite: Boolean,
        showDivider: Boolean,
    ) -> Unit,
    dispatchEnabled: Boolean,
    index: Int,
) {
    // The index is always in range here, because the caller's item count is tracks.size.
    val item = allTracks[index]
    // This plays the whole list starting at this row. For example, index 3 of 10 tracks calls
    // playTracks(allTracks, 3).
    val playFromHere = androidx.compose.runtime.remember(playTracks, allTracks, index) {
        {
            playTracks(allTracks, index)
        }
    }
    val selectionTracks = tracksForSelection(selection, item, allTracks)
    val row: @androidx.compose.runtime.Composable () -> Unit = {
        TrackRow(
            currentTrackId = currentTrackId,
            item = item,
            favorites = favorites,
            onDispatchWhenActive = onPlay,
            selectedIds = selectedIds,
            onSelectMode = onSelectMode,
            counts = counts,
            onArtistClick = onArtistClick,
            selectionState = selection,
            selectionTracks = selectionTracks,
            index = index,
            onPlay = playFromHere,
            contentOverride = contentOverride,
            allTracks = allTracks,
            dispatchEnabled = dispatchEnabled,
        )
    }
    // Without a loader there is no context menu, and the row is composed on its own.
    if (loadTracksForSelection != null) {
        // Menu entries are built lazily, when the context menu is opened.
        val menuItems = androidx.compose.runtime.remember(selectionTracks, loadTracksForSelection, item, playFromHere) {
            {
                // The loader receives this row's track and its play-from-here action. It runs only
                // when the menu builds its entries.
                trackMenuItems(selectionTracks) { loadTracksForSelection(item, playFromHere) }
            }
        }
        TrackContextMenu(menuItems) {
            row()
        }
    } else {
        row()
    }
}

private fun LazyGridScope.genreDetailItems(
    genreAlbums: List<Album>,
    showArtists: Boolean,
    artists: List<Artist>,
    artistsPartial: Boolean,
    visibleArtists: List<Artist>,
    visibleAlbums: List<Album>,
    tracks: List<Track>,
    isLoading: Boolean,
    error: String?,
    sortMode: SortMode2,
    filtered: Boolean,
    genre: Genre,
    onBack: () -> Unit,
    onShowArtistsChange: (Boolean) -> Unit,
    onPlayAll: () -> Unit,
    scope: CoroutineScope,
    gridState: LazyGridState,
    columns: Int,
    onSortModeChange: (SortMode2) -> Unit,
    filterText: MutableState<String>,
    artistsLoading: Boolean,
    colors: DesktopColors,
    onOpenArtist: (Artist) -> Unit,
    onPlayArtist: (Artist) -> Unit,
    contentOverride: (
        track: Track,
        index: Int,
        favorite: Boolean,
        showDivider: Boolean,
    ) -> Unit,
    onOpenAlbum: (Album) -> Unit,
    onPlayAlbum: (Album) -> Unit,
    onQueueAlbum: (Album) -> Unit,
    onShuffle: () -> Unit,
    onRetry: () -> Unit,
    playTracks: (List<Track>, Int) -> Unit,
    selection: SongListSelectionState,
    loadTracksForSelection: ((Track, () -> Unit) -> List<Track>)?,
    currentTrackId: String?,
    favorites: FavoriteIds,
    onPlay: ((Track) -> Unit)?,
    selectedIds: Set<String>,
    onSelectMode: ((Track) -> Unit)?,
    counts: Map<String, Int>,
    onArtistClick: ((Track) -> Unit)?,
    dispatchEnabled: Boolean,
) {
    // The header is always the first item and spans the full line, whatever the loading or error
    // state.
    item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
        GenreDetailHeader(
            tracks,
            genreAlbums,
            sortMode,
            filtered,
            genre,
            onBack,
            showArtists,
            onShowArtistsChange,
            onPlayAll,
            scope,
            gridState,
            columns,
            onSortModeChange,
            filterText,
        )
    }
    // The artist and album sections are only shown when the genre has albums.
    if (genreAlbums.isNotEmpty()) {
        if (showArtists) {
            // The empty notice and the partial notice exclude each other. The partial notice
            // appears only when at least one artist is already present.
            if (artists.isEmpty()) {
                item(key = "artists-empty", span = { GridItemSpan(maxLineSpan) }) {
                    ArtistsEmptyItem(artistsLoading, filtered, artistsPartial, colors)
                }
            }
            if (artists.isNotEmpty() && artistsPartial) {
                item(key = "artists-partial", span = { GridItemSpan(maxLineSpan) }) {
                    ArtistsPartialItem(colors)
                }
            }
            items(visibleArtists.size) { index ->
                ArtistGridItem(visibleArtists, onOpenArtist, onPlayArtist, contentOverride, index)
            }
        }
        // Albums are emitted with a count of zero while artists are shown, so the artist grid and
        // the album grid never appear together; the songs heading follows either one.
        items(if (showArtists) 0 else visibleAlbums.size) { index ->
            AlbumGridItem(visibleAlbums, onOpenAlbum, onPlayAlbum, onQueueAlbum, contentOverride, index)
        }
        item(key = "songs-heading", span = { GridItemSpan(maxLineSpan) }) {
            SongsHeading(colors, genre, tracks, onShuffle, onPlayAll)
        }
    }
    // The order decides precedence when there are no tracks: loading wins over an error, and an
    // error wins over the empty notice. Once any tracks exist, they are listed even while loading
    // or after an error.
    if (tracks.isEmpty() && isLoading) {
        item(key = "loading", span = { GridItemSpan(maxLineSpan) }) {
            GenreLoadingItem()
        }
    } else if (tracks.isEmpty() && error != null) {
        item(key = "error", span = { GridItemSpan(maxLineSpan) }) {
            GenreErrorItem(genre, error, onRetry)
        }
    } else if (tracks.isEmpty()) {
        item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
            GenreEmptyItem(genre, filtered)
        }
    } else {
        // Track ids become the lazy keys, so they must be unique within the list, because Compose
        // lazy layouts reject duplicate keys. Each track row spans the full line, unlike artist
        // and album cells, which take one column each.
        items(
            count = tracks.size,
            key = { index -> tracks[index].id },
            span = { GridItemSpan(maxLineSpan) },
        ) { index ->
            TrackGridItem(
                allTracks = tracks,
                playTracks = playTracks,
                selection = selection,
                loadTracksForSelection = loadTracksForSelection,
                currentTrackId = currentTrackId,
                favorites = favorites,
                onPlay = onPlay,
                selectedIds = selectedIds,
                onSelectMode = onSelectMode,
                counts = counts,
                onArtistClick = onArtistClick,
                contentOverride = contentOverride,
                dispatchEnabled = dispatchEnabled,
                index = index,
            )
        }
    }
}

