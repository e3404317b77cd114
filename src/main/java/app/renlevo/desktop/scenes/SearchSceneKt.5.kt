package app.renlevo.desktop.scenes

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.LibraryFilter
import app.renlevo.android.model.SearchPager
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens

private val CARD_HEIGHT = Dimens.AlbumCardHeight
/**
 * Used as the fixed height of the error and spinner states, so those states take the same vertical
 * space.
 */
val CHIP_HEIGHT = CARD_HEIGHT + Dimens.AlbumArtSize + Dimens.TrackCardHeight

// ── Private helpers ──────────────────────────────────────────────

private fun LazyGridScope.searchScopeChips(
    selected: LibraryFilter,
    onChange: (LibraryFilter) -> Unit,
) {
    // Spans the full grid width so the chip row is not squeezed into a single cell. It scrolls
    // sideways when the chips overflow.
    item(span = { GridItemSpan(maxLineSpan) }) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(vertical = Dimens.spacingSmall),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per LibraryFilter entry, in declaration order. Exactly one chip is marked
            // selected, the one equal to the current filter.
            LibraryFilter.entries.forEach { filter ->
                FilterChip(
                    label = filterLabel(filter),
                    selected = filter == selected,
                    onClick = { onChange(filter) },
                )
            }
        }
    }
}

// ── Public API ───────────────────────────────────────────────────

/**
 * Fills the search grid: the search field first, then recents, an error,
 * a loading indicator, an empty state or the results for the current scope.
 */
fun LazyGridScope.searchSceneContent(
    isLoading: Boolean,
    query: String,
    recents: List<String>,
    renderRecent: (Any?, Any?, Any?, Any?) -> Unit,
    recentSearches: List<Any?>,
    onRecentClick: (String) -> Unit,
    onRecentRemove: (String) -> Unit,
    onClearRecents: () -> Unit,
    errorMessage: String?,
    results: SearchResults?,
    hasResults: Boolean,
    genres: List<Playlist>,
    topTracks: List<TrackShelf>,
    offlineTracks: List<TrackShelf>,
    filter: LibraryFilter,
    pager: SearchPager?,
    onFilter: (LibraryFilter) -> Unit,
    maxItems: Int,
    onLoadMore: () -> Unit,
    onRetryPage: () -> Unit,
    onTrackClick: (TrackId) -> Unit,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onSelect: (Int, List<TrackShelf>) -> Unit,
    onGenreClick: (String) -> Unit,
    onPlaylistClick: (String) -> Unit,
    onLyricClick: (TrackShelf) -> Unit,
    onPlay: (TrackShelf) -> Unit,
    onSearch: () -> Unit,
    onTrackMenu: (TrackShelf, String) -> Unit,
    onTrackAction: (TrackShelf, Int, List<TrackShelf>) -> Unit,
    selectionA: SongListSelectionState,
    selectionB: SongListSelectionState,
    onQueryChange: (String) -> Unit,
    focusRequester: FocusRequester,
    onRetry: (() -> Unit)?,
    colors: DesktopColors,
) {
    // Always the first item, in every state, under a stable key.
    item(key = "search-field", span = { GridItemSpan(maxLineSpan) }) {
        SearchField(query, onQueryChange, onSearch, focusRequester)
    }

    // Loading is checked before the blank-query case, so recents show while loading even when the
    // query is blank. A tap runs onSearch before onSelect.
    if (isLoading) {
        addRecents(query, recents, { index, tracks ->
            onSearch()
            onSelect(index, tracks)
        }, renderRecent)
    } else if (query.isBlank()) {
        // A blank query with no recent searches shows the prompt instead of an empty recents
        // section.
        if (recentSearches.isEmpty()) {
            addGridItem("state-prompt") { LibrarySearchPrompt() }
        } else {
            recentsSection(recentSearches, onRecentClick, onRecentRemove, onClearRecents)
        }
    } else if (errorMessage != null) {
        // The retry label is shown only when onRetry is non-null, so no button appears without a
        // handler.
        addGridItem("state-error") {
            showStateMessage(
                Icons.Filled.CloudOff,
                "Search failed",
                errorMessage,
                CHIP_HEIGHT,
                if (onRetry != null) "Try again" else null,
                onRetry,
            )
        }
    } else if (results == null || hasResults && results.isEmpty()) {
        // Shown when results is null, or when hasResults is true but results holds nothing.
        addGridItem("state-searching") {
            Box(
                modifier = Modifier.fillMaxWidth().height(CHIP_HEIGHT),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = colors.resolvedAccentSolid,
                )
            }
        }
    } else if (hasNoResults(results, filterGenres(genres, query), filterPlaylists(topTracks, query), offlineTracks)) {
        // Uses the same query-filtered genres and playlists that are passed to the result
        // sections, so this check matches what would be drawn.
        addGridItem("state-no-results") { NoResultsText() }
    } else {
        when {
            // The paged scope view needs both a non-ALL filter and a pager. Otherwise the unpaged
            // sections below are used.
            filter != LibraryFilter.ALL && pager != null -> {
                searchScopeChips(filter, onFilter)
                // Genres are passed empty, so no genre section appears in a scoped page. The
                // page's own tracks take the place of topTracks.
                addScopeResults(filter, pager, maxItems, filterPlaylists(topTracks, query), onLoadMore, onRetryPage) { pageResults, pageTracks ->
                    addSearchResultSections(
                        pageResults,
                        genres = emptyList(),
                        topTracks = pageTracks,
                        onTrackClick = onTrackClick,
                        onAlbumClick = onAlbumClick,
                        onArtistClick = onArtistClick,
                        onSelect = onSelect,
                        onGenreClick = onGenreClick,
                        onPlaylistClick = onPlaylistClick,
                        onLyricClick = onLyricClick,
                        onPlay = onPlay,
                        onSearch = onSearch,
                        onTrackMenu = onTrackMenu,
                        onTrackAction = onTrackAction,
                        renderRecent = renderRecent,
                        selectionA = selectionA,
                    )
                }
            }
            else -> {
                // Chips appear only when a pager exists to serve the other scopes.
                if (pager != null) {
                    searchScopeChips(filter, onFilter)
                }
                addSearchResultSections(results, offlineTracks, filterGenres(genres, query), filterPlaylists(topTracks, query), onTrackClick, onAlbumClick, onArtistClick, onSelect, onGenreClick, onPlaylistClick, onLyricClick, onPlay, onSearch, onTrackMenu, onTrackAction, renderRecent, selectionA, selectionB)
            }
        }
    }
}
