/*
 * Shows a genre's detail screen as one lazy grid and hands every section to genreDetailItems. It
 * keeps its own local state: a text query, a selection keyed by genre name, a grid state and a
 * coroutine scope. The query filters the album and artist lists, and albums are sorted only when a
 * sort mode is given. Nullable callbacks are wrapped in non-null lambdas that do nothing when the
 * caller left them null.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Genre
import app.renlevo.android.model.ScopedAlbumSort
import app.renlevo.android.model.Track
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.AppTheme

private val IconPlaceholderSize = 40.dp

/**
 * Minimum column width that densityAdaptive uses to fit columns across the grid.
 */
private val AlbumCellMinWidth = 180.dp

/**
 * Many parameters have defaults, so callers can leave whole sections empty. A null onRetry falls
 * back to onRefresh, and showTracks, not showArtists, decides which list the grid shows.
 */
@Composable
@Suppress("FunctionNaming", "LongParameterList")
fun GenreDetailScene(
    genre: Genre,
    tracks: List<Track>,
    isLoading: Boolean,
    tracksTitle: String?,
    onPlayAll: () -> Unit,
    onShuffle: () -> Unit,
    onPlayTracks: (List<Track>, Int) -> Unit,
    onRefresh: () -> Unit,
    headerNote: String? = null,
    albums: List<Album> = emptyList(),
    /** Album sort mode; null hides the sort menu. */
    sortMode: ScopedAlbumSort? = null,
    onSortModeChange: ((ScopedAlbumSort) -> Unit)? = null,
    onAlbumPlay: ((Album) -> Unit)? = null,
    onAlbumShuffle: ((Album) -> Unit)? = null,
    onAlbumOpen: ((Album) -> Unit)? = null,
    artists: List<Artist> = emptyList(),
    showAlbums: Boolean = false,
    showArtists: Boolean = false,
    showTracks: Boolean = false,
    onToggleAll: ((Boolean) -> Unit)? = null,
    onArtistOpen: ((Artist) -> Unit)? = null,
    onArtistShuffle: ((Artist) -> Unit)? = null,
    onQueryChange: ((String) -> Unit)? = null,
    trackActions: ((Track, () -> Unit) -> List<MenuEntry>)? = null,
    favorites: FavoriteIds = app.renlevo.android.model.FavoriteIds.Empty,
    onTrackPlay: ((Track) -> Unit)? = null,
    isPlayable: Boolean = true,
    selectedIds: Set<String> = emptySet(),
    onTrackSelect: ((Track) -> Unit)? = null,
    albumTrackCounts: Map<String, Int> = emptyMap(),
    onRetry: (() -> Unit)? = null,
    isOffline: Boolean = false,
    /** Why the genre's songs could not be loaded; the song that plays now. */
    error: String? = null,
    currentTrackId: String? = null,
    trackCacheContent: @Composable (trackId: String, modifier: Modifier) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    val c = AppTheme.colors
    val focusedIndex = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(-1) }
    // Selection state, keyed by the genre name.
    val selection = rememberSongListSelection<String>(genre.name)
    // The same state object goes to genreDetailItems as filterText. Edits made there change
    // query.value, which recomputes both filtered lists below.
    val query = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    // This scope and the grid state are passed down so the items can run scroll or other coroutine
    // work against this grid.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val gridState = rememberLazyGridState()
    // Keyed on albums and the query, so typing re-filters but other recompositions reuse the
    // result.
    val filteredAlbums = remember(albums, query.value) {
        // A blank query, such as "" or "   ", counts as no filter.
        if (query.value.isBlank()) {
            albums
        } else {
            // An album stays when containsAnyIgnoreCase matches the query against its name or its
            // artist.
            albums.filter { containsAnyIgnoreCase(query.value, it.name, it.artist) }
        }
    }
    val filteredArtists = remember(artists, query.value) {
        if (query.value.isBlank()) {
            artists
        } else {
            // Artists are matched by name only.
            artists.filter { containsAnyIgnoreCase(query.value, it.name) }
        }
    }
    // Grid item count: header, an extra item for an empty artist list, then the filtered entries.
    val itemCount = remember(filteredAlbums, filteredArtists, showTracks, albums, artists) {
        // With no albums the count is 1 whatever the artists hold. With 5 albums, showTracks true
        // and no artists, it is 1 + 1 + 0 = 2. With showTracks false and 3 filtered albums, it is
        // 1 + 0 + 3 = 4.
        if (albums.isEmpty()) {
            1
        } else {
            // The empty-artist slot depends on the unfiltered artists, while the entry count uses
            // the filtered list.
            1 + (if (showTracks && artists.isEmpty()) 1 else 0) +
                (if (showTracks) filteredArtists.size else filteredAlbums.size)
        }
    }
    // Columns are spaced by Dimens.gridSpacing and rows by only 2 dp.
    LazyVerticalGrid(
        columns = densityAdaptive(AlbumCellMinWidth),
        modifier = modifier.fillMaxSize().background(c.background),
        state = gridState,
        contentPadding = PaddingValues(
            start = Dimens.contentPaddingHorizontal,
            end = Dimens.contentPaddingHorizontal,
            top = Dimens.contentPaddingTop,
            bottom = Dimens.contentPaddingBottom,
        ),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gridSpacing),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // When sortMode is null, albums keep their filtered order, yet ALPHABETICAL is passed as
        // the displayed mode. The filtered flag is true whenever the query is non-blank.
        // contentOverride calls trackCacheContent only for non-null ids. The count computed above
        // goes in as columns.
        genreDetailItems(
            genreAlbums = albums,
            showArtists = showTracks,
            artists = artists,
            artistsPartial = false,
            visibleArtists = filteredArtists,
            visibleAlbums = sortMode?.sortAlbums(filteredAlbums, ScopedAlbumSort.Context(genre.name, null)) ?: filteredAlbums,
            tracks = tracks,
            isLoading = isLoading,
            error = error,
            sortMode = sortMode ?: ScopedAlbumSort.ALPHABETICAL,
            filtered = query.value.isNotBlank(),
            genre = genre,
            onBack = null,
            onShowArtistsChange = { onToggleAll?.invoke(it) },
            onPlayAll = onPlayAll,
            scope = scope,
            gridState = gridState,
            columns = itemCount,
            onSortModeChange = { onSortModeChange?.invoke(it) },
            filterText = query,
            artistsLoading = isLoading,
            colors = c,
            onOpenArtist = { onArtistOpen?.invoke(it) },
            onPlayArtist = { onArtistShuffle?.invoke(it) },
            contentOverride = { id, modifier -> if (id != null) trackCacheContent(id, modifier) },
            onOpenAlbum = { onAlbumOpen?.invoke(it) },
            onPlayAlbum = { onAlbumPlay?.invoke(it) },
            onQueueAlbum = { onAlbumShuffle?.invoke(it) },
            onShuffle = onShuffle,
            onRetry = onRetry ?: onRefresh,
            playTracks = onPlayTracks,
            selection = selection,
            loadTracksForSelection = trackActions,
            currentTrackId = currentTrackId,
            favorites = favorites,
            onPlay = onTrackPlay,
            selectedIds = selectedIds,
            onSelectMode = onTrackSelect,
            counts = albumTrackCounts,
            onArtistClick = null,
            dispatchEnabled = isPlayable,
        )
    }
}
