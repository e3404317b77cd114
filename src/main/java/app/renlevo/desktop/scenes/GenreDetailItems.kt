/*
 * Builds the lazy-grid content of a genre detail page. The page starts with a full-width header,
 * then shows either artist tiles or album tiles (never both at once), then a songs heading. After
 * that come the track rows, or one placeholder for loading, error or empty. Each tile and row is
 * wrapped in a context menu whose entries or actions come from nullable callbacks: an entry or
 * click exists only when its callback is non-null. Click lambdas are remembered and keyed on the
 * callback and the item, so they are rebuilt only when either changes. Track rows also receive
 * play-from-here closures and the shared selection state.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.DesktopThemeColors
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Genre
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.ScopedAlbumSort
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The grid-item receiver lets this be called straight from an `item { }` block; it shows a muted
 * caption noting that the artist list is partial.
 */
@Composable
private fun LazyGridItemScope.showIncompleteMessage(colors: DesktopColors) {
    Text(
        "This list is incomplete: the server stopped answering partway through.",
        modifier = Modifier.padding(bottom = Dimens.spacingMedium),
        color = colors.mutedText,
        style = AppTypography.caption,
    )
}

private fun playArtist(onPlay: (Artist) -> Unit, artist: Artist) {
    onPlay(artist)
}

private fun openArtist(onOpen: (Artist) -> Unit, artist: Artist) {
    onOpen(artist)
}

/**
 * Builds only the entries whose callbacks are non-null, so the menu can be empty when both are
 * null. From `genreDetailItems` both callbacks are non-null, so both entries appear.
 */
private fun artistContextMenuItems(onPlay: ((Artist) -> Unit)?, onOpen: ((Artist) -> Unit)?, artist: Artist): List<ContextMenuItem> = buildList {
    if (onPlay != null) {
        val item = ContextMenuItem("Play") { playArtist(onPlay, artist) }
        add(item)
    }
    if (onOpen != null) {
        val item = ContextMenuItem("Open Artist") { openArtist(onOpen, artist) }
        add(item)
    }
}

/**
 * Makes a missing callback a no-op, so the card can always be given a click handler even when the
 * action is absent.
 */
private fun playArtistIfPresent(onPlay: ((Artist) -> Unit)?, artist: Artist) {
    if (onPlay != null) {
        onPlay(artist)
    }
}

private fun openArtistIfPresent(onOpen: ((Artist) -> Unit)?, artist: Artist) {
    if (onOpen != null) {
        onOpen(artist)
    }
}

/**
 * Artist tile with open and play actions bound to this artist; it forwards the cover-art slot
 * unchanged.
 */
@Composable
private fun ArtistCardWithActions(
    artist: Artist,
    onOpen: ((Artist) -> Unit)?,
    onPlay: ((Artist) -> Unit)?,
    coverArt: @Composable (String?, Modifier) -> Unit,
) {
    // Keyed on callback and artist, so a recycled cell showing a different artist gets a fresh
    // lambda rather than one bound to the old artist.
    val onClick = remember(onOpen, artist) { { openArtistIfPresent(onOpen, artist) } }
    val onPlayClick = remember(onPlay, artist) { { playArtistIfPresent(onPlay, artist) } }
    // Each remembered click is wrapped in a new lambda, so the card receives fresh instances on
    // every recomposition even though the bound actions stay the same.
    ArtistCardContent(artist, { id, m -> coverArt(id, m) }, { onClick() }, { onPlayClick() }, emptySet(), DesktopThemeColors.colors)
}

/**
 * Adds bottom spacing below the tile so grid rows are separated vertically.
 */
@Composable
private fun ArtistCellContent(
    artist: Artist,
    onOpen: ((Artist) -> Unit)?,
    onPlay: ((Artist) -> Unit)?,
    coverArt: @Composable (String?, Modifier) -> Unit,
) {
    Box(modifier = Modifier.padding(bottom = Dimens.spacingMedium)) {
        macGridTileCell {
            ArtistCardWithActions(artist, onOpen, onPlay, coverArt)
        }
    }
}

/**
 * Right-clicking the cell opens the artist menu; a left click goes through the card's own
 * handlers.
 */
@Composable
private fun LazyGridItemScope.ArtistGridItem(
    artists: List<Artist>,
    onPlay: ((Artist) -> Unit)?,
    onOpen: ((Artist) -> Unit)?,
    coverArt: @Composable (String?, Modifier) -> Unit,
    index: Int,
) {
    // `index` must be inside `artists`; the caller sizes the items block to `visibleArtists.size`,
    // so it always is.
    val artist = artists[index]
    // Only the menu builder is remembered, so the list is built each time the menu opens and not
    // on every recomposition.
    val menuItems = remember(onPlay, artist, onOpen) { { artistContextMenuItems(onPlay, onOpen, artist) } }
    ContextMenuArea(menuItems) {
        ArtistCellContent(artist, onOpen, onPlay, coverArt)
    }
}

private fun playAlbum(onPlay: (Album) -> Unit, album: Album) {
    onPlay(album)
}

private fun shuffleAlbum(onShuffle: (Album) -> Unit, album: Album) {
    onShuffle(album)
}

private fun openAlbum(onOpen: (Album) -> Unit, album: Album) {
    onOpen(album)
}

/**
 * Entries are added in the order Play, Shuffle, Open Album, skipping any null callback.
 */
private fun albumContextMenuItems(onPlay: ((Album) -> Unit)?, onShuffle: ((Album) -> Unit)?, onOpen: ((Album) -> Unit)?, album: Album): List<ContextMenuItem> = buildList {
    if (onPlay != null) {
        val item = ContextMenuItem("Play") { playAlbum(onPlay, album) }
        add(item)
    }
    if (onShuffle != null) {
        val item = ContextMenuItem("Shuffle") { shuffleAlbum(onShuffle, album) }
        add(item)
    }
    if (onOpen != null) {
        val item = ContextMenuItem("Open Album") { openAlbum(onOpen, album) }
        add(item)
    }
}

private fun playAlbumIfPresent(onPlay: ((Album) -> Unit)?, album: Album) {
    if (onPlay != null) {
        onPlay(album)
    }
}

private fun shuffleAlbumIfPresent(onShuffle: ((Album) -> Unit)?, album: Album) {
    if (onShuffle != null) {
        onShuffle(album)
    }
}

private fun openAlbumIfPresent(onOpen: ((Album) -> Unit)?, album: Album) {
    if (onOpen != null) {
        onOpen(album)
    }
}

/**
 * Album tile shown as a square glyph tile with the artist as secondary text; a click opens the
 * album and the play control plays it.
 */
@Composable
private fun AlbumCardWithActions(
    album: Album,
    onPlay: ((Album) -> Unit)?,
    onShuffle: ((Album) -> Unit)?,
    onOpen: ((Album) -> Unit)?,
    coverArt: @Composable (String?, Modifier) -> Unit,
) {
    // Each action is bound to this album and rebuilt only when its callback or the album changes;
    // a null callback becomes a no-op.
    val onPlayClick = remember(onPlay, album) { { playAlbumIfPresent(onPlay, album) } }
    val onShuffleClick = remember(onShuffle, album) { { shuffleAlbumIfPresent(onShuffle, album) } }
    val onOpenClick = remember(onOpen, album) { { openAlbumIfPresent(onOpen, album) } }
    // The album's glyph tile (the menu is the grid cell's own, [albumGridItem]'s); Shuffle is in that menu.
    SceneGlyphTile(
        androidx.compose.material.icons.Icons.Filled.Album, album.name, round = false, onClick = onOpenClick, secondaryText = album.artist,
        onPlay = onPlayClick, artworkUrl = album.coverArtId, artwork = { id, modifier -> coverArt(id, modifier) }, album = album,
    )
}

/**
 * `onSelect` serves as the album's open action, and `content` draws the artwork for the given
 * album.
 */
@Composable
private fun albumContent(
    album: Album,
    onSelect: (Album) -> Unit,
    onPlay: (Album) -> Unit,
    onShuffle: (Album) -> Unit,
    content: @Composable (Album, Modifier) -> Unit,
) {
    Box(modifier = Modifier.padding(bottom = Dimens.spacingMedium), contentAlignment = Alignment.TopStart) {
        macGridTileCell {
            // The artwork slot's cover-art id argument is ignored; `content` is called with the
            // album itself, and the caller derives the id from `album.coverArtId`.
            AlbumCardWithActions(album, onPlay, onShuffle, onSelect) { _, modifier -> content(album, modifier) }
        }
    }
}

/**
 * The Shuffle menu entry calls whatever is passed as `onShuffle`; `genreDetailItems` passes its
 * `onQueueAlbum` here.
 */
@Composable
private fun LazyGridItemScope.albumGridItem(
    list: List<Album>,
    onPlay: (Album) -> Unit,
    onShuffle: (Album) -> Unit,
    onSelect: (Album) -> Unit,
    content: @Composable (Album, Modifier) -> Unit,
    idx: Int,
) {
    // Indexing trusts the caller to stay within `list`; the items count is `visibleAlbums.size` or
    // 0.
    val album = list[idx]
    // The menu is built lazily; only the builder is remembered.
    val menuItems = remember(onPlay, album, onShuffle, onSelect) {
        {
            albumContextMenuItems(
                onPlay = onPlay,
                onShuffle = onShuffle,
                onOpen = onSelect,
                album = album,
            )
        }
    }
    ContextMenuArea(items = menuItems) {
        albumContent(
            album = album,
            onSelect = onSelect,
            onPlay = onPlay,
            onShuffle = onShuffle,
            content = content,
        )
    }
}

// Lets a grid item take up the whole row.
private fun LazyGridItemSpanScope.maxLineSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

/**
 * Derives every per-row flag and handler from the shared lists and state, then hands them to
 * `renderLibraryTrackRow` positionally, so argument order there matters.
 */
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
    selectionState: SongListSelectionState<String>,
    selectionTracks: List<Track>,
    index: Int,
    onPlay: () -> Unit,
    contentOverride: @androidx.compose.runtime.Composable (String?, Modifier) -> Unit,
    allTracks: List<Track>,
    dispatchEnabled: Boolean,
) {
    // Marks the row as the current track; a null `currentTrackId` means no row matches.
    val isSelected = currentTrackId != null && item.id == currentTrackId
    val favorite = favorites.isFavorite(item.id, item.isStarred)
    // The dispatcher is only offered to the row while dispatching is enabled.
    val dispatch = if (onDispatchWhenActive != null && dispatchEnabled) onDispatchWhenActive else null
    // With dispatch off, `onClick` stays null, so the row gets no click-to-dispatch handler.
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

    // Tracks missing from `counts` show a count of 0.
    val count = counts[item.id] ?: 0

    // Keyed only on `open` because the lambda takes the track as its argument rather than
    // capturing `item`.
    val openArtist = onArtistClick?.let { open ->
        androidx.compose.runtime.remember(open) {
            { track: Track -> open(track) }
        }
    }

    // This asks the list-selection state; `inSelection` above checks the separate `selectedIds`
    // set.
    val rowSelected = selectionState.isSelected(item.id)

    // The selection's tracks are only handed to the row when there is more than one.
    val rowTracks = if (selectionTracks.size > 1) selectionTracks else null

    // A selection gesture forwards its mode together with the full track list to
    // `toggleTrackSelection`, so range-style modes can resolve against the whole list and not only
    // this row.
    val onRowSelect = androidx.compose.runtime.remember(
        selectionState,
        item,
        allTracks,
    ) {
        { mode: SelectionMode ->
            toggleTrackSelection(
                selection = selectionState,
                mode = mode,
                ref = item,
                tracks = allTracks,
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

/**
 * One grid cell for a track. It builds a play-from-here action, works out the selection's tracks,
 * and adds a context menu only when a menu loader is supplied.
 */
@androidx.compose.runtime.Composable
private fun TrackGridItem(
    allTracks: List<Track>,
    playTracks: (List<Track>, Int) -> Unit,
    selection: SongListSelectionState<String>,
    loadTracksForSelection: ((Track, () -> Unit) -> List<MenuEntry>)?,
    currentTrackId: String?,
    favorites: FavoriteIds,
    onPlay: ((Track) -> Unit)?,
    selectedIds: Set<String>,
    onSelectMode: ((Track) -> Unit)?,
    counts: Map<String, Int>,
    onArtistClick: ((Track) -> Unit)?,
    contentOverride: @androidx.compose.runtime.Composable (String?, Modifier) -> Unit,
    dispatchEnabled: Boolean,
    index: Int,
) {
    val item = allTracks[index]
    // Plays the whole list starting at this row; for example, index 3 of 10 tracks calls
    // `playTracks(tracks, 3)`.
    val playFromHere = androidx.compose.runtime.remember(playTracks, allTracks, index) {
        {
            playTracks(allTracks, index)
        }
    }
    // Recomputed on every recomposition, so the menu and the row always see the current selection.
    val selectionTracks = selectedTracksFor(selection, item, allTracks)
    // Held as a lambda so both branches below render the same row, with or without a menu.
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
    // Without a loader the row has no context menu at all.
    if (loadTracksForSelection != null) {
        // Menu entries are built lazily, when the context menu is opened.
        val menuItems = androidx.compose.runtime.remember(selectionTracks, loadTracksForSelection, item, playFromHere) {
            {
                // The menu's entries come from `trackMenuItems` over the selection's tracks; the
                // loader receives this track and its play-from-here action.
                trackMenuItems(selectionTracks) { loadTracksForSelection(item, playFromHere) }
            }
        }
        RenleVoContextMenuArea(menuItems) {
            row()
        }
    } else {
        row()
    }
}

/**
 * Adds the genre page's items to a lazy grid in a fixed order. Artist and album tiles take one
 * column each and carry no keys, while every other item spans the full row.
 */
internal fun LazyGridScope.genreDetailItems(
    genreAlbums: List<Album>,
    showArtists: Boolean,
    artists: List<Artist>,
    artistsPartial: Boolean,
    visibleArtists: List<Artist>,
    visibleAlbums: List<Album>,
    tracks: List<Track>,
    isLoading: Boolean,
    error: String?,
    sortMode: ScopedAlbumSort,
    filtered: Boolean,
    genre: Genre,
    onBack: (() -> Unit)?,
    onShowArtistsChange: (Boolean) -> Unit,
    onPlayAll: () -> Unit,
    scope: CoroutineScope,
    gridState: LazyGridState,
    columns: Int,
    onSortModeChange: (ScopedAlbumSort) -> Unit,
    filterText: MutableState<String>,
    artistsLoading: Boolean,
    colors: DesktopColors,
    onOpenArtist: (Artist) -> Unit,
    onPlayArtist: (Artist) -> Unit,
    contentOverride: @androidx.compose.runtime.Composable (String?, Modifier) -> Unit,
    onOpenAlbum: (Album) -> Unit,
    onPlayAlbum: (Album) -> Unit,
    onQueueAlbum: (Album) -> Unit,
    onShuffle: () -> Unit,
    onRetry: () -> Unit,
    playTracks: (List<Track>, Int) -> Unit,
    selection: SongListSelectionState<String>,
    loadTracksForSelection: ((Track, () -> Unit) -> List<MenuEntry>)?,
    currentTrackId: String?,
    favorites: FavoriteIds,
    onPlay: ((Track) -> Unit)?,
    selectedIds: Set<String>,
    onSelectMode: ((Track) -> Unit)?,
    counts: Map<String, Int>,
    onArtistClick: ((Track) -> Unit)?,
    dispatchEnabled: Boolean,
) {
    // The header is always emitted, whether the genre's content is loading, empty or failed.
    item(key = "header", span = { GridItemSpan(maxLineSpan) }) {
        GenreDetailSection(
            tracks,
            genreAlbums,
            sortMode,
            filtered,
            genre,
            onBack,
            showArtists,
            onShowArtistsChange,
            onShuffle,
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
            // An empty artist list shows a message in place of tiles; `artistsPartial` is passed
            // as its error flag.
            if (artists.isEmpty()) {
                item(key = "artists-empty", span = { GridItemSpan(maxLineSpan) }) {
                    // A genre's page is never a tag value's.
                    EmptyStateMessage(artistsLoading, byTagValue = false, error = artistsPartial, colors = colors, scope = this)
                }
            }
            // The incomplete note appears only above a non-empty list; an empty partial list is
            // handled by the message above.
            if (artists.isNotEmpty() && artistsPartial) {
                item(key = "artists-partial", span = { GridItemSpan(maxLineSpan) }) {
                    showIncompleteMessage(colors)
                }
            }
            // Tiles come from `visibleArtists`, while the empty and partial checks look at
            // `artists`.
            items(visibleArtists.size) { index ->
                ArtistGridItem(visibleArtists, onPlayArtist, onOpenArtist, contentOverride, index)
            }
        }
        // A count of 0 while artists are shown makes the toggle exclusive: for example,
        // `showArtists = true` with 12 albums emits no album items.
        items(if (showArtists) 0 else visibleAlbums.size) { index ->
            albumGridItem(visibleAlbums, onPlayAlbum, onQueueAlbum, onOpenAlbum, { album, modifier -> contentOverride(album.coverArtId, modifier) }, index)
        }
        // The songs heading's shuffle uses the genre-wide `onShuffle`, not the per-album one.
        item(key = "songs-heading", span = { GridItemSpan(maxLineSpan) }) {
            GenreDetailWidgets.GenreHeader(colors, genre, tracks, onPlayAll = onPlayAll, onShuffleAll = onShuffle)
        }
    }
    // The spinner appears only while there are no tracks; tracks already loaded stay visible
    // during a reload. Loading wins over an error: empty tracks with `isLoading = true` and a
    // non-null error show only the spinner.
    if (tracks.isEmpty() && isLoading) {
        item(key = "loading", span = { GridItemSpan(maxLineSpan) }) {
            LoadingSpinner()
        }
    } else if (tracks.isEmpty() && error != null) {
        // The error panel carries `onRetry`, so the user can reload without leaving the page.
        item(key = "error", span = { GridItemSpan(maxLineSpan) }) {
            GenreDetailWidgets.LoadSongsError(genre, error, onRetry)
        }
    } else if (tracks.isEmpty()) {
        // `filtered` lets the empty state tell a filter that matches nothing apart from a genre
        // with no songs.
        item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
            GenreDetailWidgets.EmptyGenreState(genre, filtered)
        }
    } else {
        // Rows are keyed by track id, so ids must be unique within `tracks`; lazy grids reject
        // duplicate keys.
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
