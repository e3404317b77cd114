/*
 * Renders the search screen as one lazy grid whose columns adapt to the available width, with all
 * rows and sections built by searchSceneContent. Before building the grid it sets up two selection
 * states, one for result rows and one for lyric hits. It also keeps a search index over the
 * device-downloaded tracks. Whenever offline search is enabled and the trimmed query is non-empty,
 * that index is searched on a background dispatcher. The latest offline result is held in local
 * state and turned into track matches on each recomposition, and the scene requests keyboard focus
 * once after it first appears.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.LibraryFilter
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.SearchPager
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val SearchItemGap = 10.dp
private val SearchGridMinCellWidth = 180.dp
private val SearchGridMaxCellWidth = 200.dp
/**
 * Public, unlike most of the neighbouring sizes, so code outside this file can use it to match
 * search tile widths.
 */
val SearchTileWidth = 150.dp
private val SearchCardWidth = 160.dp
val SearchPanelWidth = 360.dp
private val SearchColumnMinWidth = 240.dp
private val SearchColumnMaxWidth = 320.dp

@Composable
fun SearchScene(
    query: String,
    onQueryChange: (String) -> Unit,
    results: SearchResults?,
    isLoading: Boolean,
    errorText: String?,
    recents: List<String>,
    onRecentClick: (String) -> Unit,
    onRecentRemove: (String) -> Unit,
    onClearRecents: () -> Unit,
    onClearQuery: () -> Unit,
    onArtistClick: (Artist) -> Unit,
    onAlbumClick: (Album) -> Unit,
    onAlbumPlay: (Album) -> Unit,
    onAlbumTracks: (Int, List<Track>) -> Unit,
    onRetry: (() -> Unit)? = null,
    onSearchTyped: ((String) -> Unit)? = null,
    genres: List<Genre> = emptyList(),
    onGenreClick: ((Genre) -> Unit)? = null,
    playlists: List<Playlist> = emptyList(),
    onPlaylistClick: ((Playlist) -> Unit)? = null,
    onPlaylistPlay: ((Playlist) -> Unit)? = null,
    menuEntries: ((Track, () -> Unit) -> List<MenuEntry>)? = null,
    lyricContent: (@Composable (Album) -> Unit)? = null,
    lyricHits: List<LyricSearchHit> = emptyList(),
    // Device-downloaded tracks, searched locally when enabled.
    hasOffline: Boolean = false,
    offlineTracks: List<Track> = emptyList(),
    trackContent: (@Composable (String, Modifier) -> Unit)? = null,
    scope: LibraryFilter? = LibraryFilter.ALL,
    onScopeChange: (LibraryFilter) -> Unit = {},
    pager: SearchPager? = null,
    pagerOffset: Int = 0,
    onPagerLoad: () -> Unit = {},
    onPagerReset: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val focusRequester = remember { FocusRequester() }
    // Separate selections for the result rows and for the lyric hits.
    val sel = rememberSongListSelection<String>(results)
    // Gets lyricHits in addition to results, so the lyric selection is tied to the hit list as
    // well as to the search results.
    val lyricsSel = rememberSongListSelection<String>(results, lyricHits)
    // remember keys are compared with equals, so the index is rebuilt only when a list that
    // differs from the previous one arrives, not on every recomposition.
    val offlineIndex = remember(offlineTracks) { OfflineTrackIndex(offlineTracks) }
    // Used as an effect key, so edits that only add or remove surrounding spaces do not start a
    // new offline search. A query of only spaces trims to empty and searches nothing.
    val trimmedQ = query.trim()
    // Has no remember key, so a result outlives query changes. Clearing the query or turning
    // offline search off leaves the previous result in place instead of resetting it.
    var offlineResult by remember { mutableStateOf<OfflineSearchResult?>(null) }

    // Searches the offline tracks on a background dispatcher; the last result is kept otherwise.
    LaunchedEffect(hasOffline, offlineIndex, trimmedQ) {
        if (hasOffline && trimmedQ.isNotEmpty()) {
            offlineResult = withContext(Dispatchers.Default) {
                offlineIndex.search(trimmedQ)
            }
        }
    }

    // Not wrapped in remember, so it is worked out again on every recomposition from the current
    // result and index.
    val offlineMatches = offlineSearchTracks(offlineResult, offlineIndex)

    // Cells are GridCells.Adaptive of the minimum width: a 1000dp-wide content area fits five
    // 180dp columns before gaps, and each column then stretches to share the leftover space.
    LazyVerticalGrid(
        columns = rememberSearchGridCells(SearchGridMinCellWidth, SearchGridMaxCellWidth),
        modifier = modifier.fillMaxSize().background(colors.background),
        contentPadding = PaddingValues(
            start = Spacing.contentHorizontal,
            end = Spacing.contentHorizontal,
            top = Spacing.contentTop,
            bottom = Spacing.contentBottom,
        ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.gridColumnGap),
        verticalArrangement = Arrangement.spacedBy(Spacing.gridRowGap),
    ) {
        // Gets the raw query, untrimmed, so the text shown in the field keeps the user's spaces.
        // Only the offline search uses the trimmed form.
        searchSceneContent(
            hasOffline = hasOffline,
            query = query,
            offlineMatches = offlineMatches,
            trackContent = trackContent,
            recents = recents,
            onRecentClick = onRecentClick,
            onRecentRemove = onRecentRemove,
            onClearRecents = onClearRecents,
            errorText = errorText,
            results = results,
            isLoading = isLoading,
            genres = genres,
            playlists = playlists,
            lyricHits = lyricHits,
            scope = scope,
            pager = pager,
            onScopeChange = onScopeChange,
            pagerOffset = pagerOffset,
            onPagerLoad = onPagerLoad,
            onPagerReset = onPagerReset,
            onArtistClick = onArtistClick,
            onAlbumClick = onAlbumClick,
            onAlbumPlay = onAlbumPlay,
            onAlbumTracks = onAlbumTracks,
            onSearchTyped = onSearchTyped,
            onGenreClick = onGenreClick,
            onPlaylistClick = onPlaylistClick,
            onPlaylistPlay = onPlaylistPlay,
            onClearQuery = onClearQuery,
            menuEntries = menuEntries,
            lyricContent = lyricContent,
            selection = sel,
            lyricsSelection = lyricsSel,
            onQueryChange = onQueryChange,
            focusRequester = focusRequester,
            onRetry = onRetry,
            colors = colors,
        )
    }

    // Takes focus once when the scene is first composed.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the scene enters composition, not on every
        // recomposition.
        focusRequester.requestFocus()
    }
}

/** Columns of tiles at least [min] wide; [max] is the widest a tile grows to within its cell. */
@Composable
private fun rememberSearchGridCells(min: Dp, max: Dp) = remember(min, max) { GridCells.Adaptive(min) }
