/*
 * Fills the search screen's lazy grid by showing the search field and then exactly one state,
 * chosen in priority order: offline matches, recent searches for a blank query, an error, a
 * spinner, an empty message, or the results. For results, a non-ALL scope with a pager shows the
 * scope chips and paged results through addScopeResults. Otherwise the full result set is shown,
 * with the chips only when a pager exists. Both paths render through the same sections lambda,
 * which wraps addSearchSections.
 */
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
import androidx.compose.runtime.Composable
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.android.model.LibraryFilter
import app.renlevo.android.model.SearchPager
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens

private val CARD_HEIGHT = Dimens.AlbumCardHeight
/**
 * The sum of three Dimens sizes; the error message and the loading spinner both use it as their
 * height.
 */
val CHIP_HEIGHT = CARD_HEIGHT + Dimens.AlbumArtSize + Dimens.TrackCardHeight

// ── Private helpers ──────────────────────────────────────────────

private fun LazyGridScope.searchScopeChips(
    selected: LibraryFilter,
    onChange: (LibraryFilter) -> Unit,
) {
    // Spans maxLineSpan so the chip row takes a whole grid line instead of a single cell.
    item(span = { GridItemSpan(maxLineSpan) }) {
        // The horizontal scroll lets the chips run past the grid width rather than wrap or clip.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(vertical = Dimens.spacingSmall),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
            verticalAlignment = Alignment.Top,
        ) {
            // Adds one chip per filter entry, in declaration order; only the entry equal to
            // selected is marked, and a tap reports that entry to onChange.
            LibraryFilter.entries.forEach { filter ->
                FilterChip(
                    label = filter.filterLabel(),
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
    hasOffline: Boolean,
    query: String,
    offlineMatches: List<Track>?,
    trackContent: (@Composable (String, Modifier) -> Unit)?,
    recents: List<String>,
    onRecentClick: (String) -> Unit,
    onRecentRemove: (String) -> Unit,
    onClearRecents: () -> Unit,
    errorText: String?,
    results: SearchResults?,
    isLoading: Boolean,
    genres: List<Genre>,
    playlists: List<Playlist>,
    lyricHits: List<LyricSearchHit>,
    scope: LibraryFilter?,
    pager: SearchPager?,
    onScopeChange: (LibraryFilter) -> Unit,
    pagerOffset: Int,
    onPagerLoad: () -> Unit,
    onPagerReset: () -> Unit,
    onArtistClick: (Artist) -> Unit,
    onAlbumClick: (Album) -> Unit,
    onAlbumPlay: (Album) -> Unit,
    onAlbumTracks: (Int, List<Track>) -> Unit,
    onSearchTyped: ((String) -> Unit)?,
    onGenreClick: ((Genre) -> Unit)?,
    onPlaylistClick: ((Playlist) -> Unit)?,
    onPlaylistPlay: ((Playlist) -> Unit)?,
    onClearQuery: () -> Unit,
    menuEntries: ((Track, () -> Unit) -> List<MenuEntry>)?,
    lyricContent: (@Composable (Album) -> Unit)?,
    selection: SongListSelectionState<String>,
    lyricsSelection: SongListSelectionState<String>,
    onQueryChange: (String) -> Unit,
    focusRequester: FocusRequester,
    onRetry: (() -> Unit)?,
    colors: DesktopColors,
) {
    // Added before any branch, so the field stays first whatever state follows; the submit action
    // passes the query captured at this composition.
    item(key = "search-field", span = { GridItemSpan(maxLineSpan) }) {
        SearchField(query, onQueryChange, { onSearchTyped?.invoke(query) }, focusRequester)
    }
    // Each action on a result first keeps the query among the recent searches.
    val onSearch: () -> Unit = { onSearchTyped?.invoke(query) }

    // With Offline Mode on, only the downloaded songs are searched. A tap runs onSearch before
    // playing.
    if (hasOffline) {
        // Offline Mode takes precedence over a blank query, errors and loading, so none of those
        // states appears while it is on.
        addOfflineSection(query, offlineMatches, { index, tracks ->
            onSearch()
            // The index and list come from addOfflineSection and are passed on unchanged.
            onAlbumTracks(index, tracks)
        }, trackContent)
    } else if (query.isBlank()) {
        // A blank query with no recents shows the prompt; otherwise a full-width header comes
        // before the recents list.
        if (recents.isEmpty()) {
            addGridItem("state-prompt") { SearchSceneFixedContent.librarySearchPrompt() }
        } else {
            item(key = "recents-header", span = { GridItemSpan(maxLineSpan) }) { RecentSearchesSection(onClearRecents, this) }
            recentsSection(recents, onRecentClick, onRecentRemove)
        }
    } else if (errorText != null) {
        // Reached only with Offline Mode off and a non-blank query; a null onRetry also passes a
        // null label, so no retry action is offered.
        addGridItem("state-error") {
            showStateMessage(
                Icons.Filled.CloudOff,
                "Search failed",
                errorText,
                CHIP_HEIGHT,
                if (onRetry != null) "Try again" else null,
                onRetry,
            )
        }
    } else if (results == null || isLoading && results.isEmpty) {
        // Shown when results is null, or while a search runs that has found nothing yet.
        addGridItem("state-searching") {
            // Because && binds tighter than ||, a search that is still loading but already has
            // results skips this branch and shows them.
            Box(
                modifier = Modifier.fillMaxWidth().height(CHIP_HEIGHT),
                contentAlignment = Alignment.Center,
            ) {
                // A fixed 28 dp spinner tinted with the resolved accent colour, centred in the
                // full-width box.
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = colors.resolvedAccentSolid,
                )
            }
        }
    } else if (hasNoResults(results, filterGenres(genres, query), filterPlaylists(playlists, query), offlineMatches.orEmpty())) {
        // The empty check counts query-filtered genres and playlists plus offline matches, with
        // null matches treated as an empty list.
        addGridItem("state-no-results") { SearchSceneFixedContent.noResultsText() }
    } else {
        // A null scope is treated as ALL.
        val filter = scope ?: LibraryFilter.ALL
        // Lyric hits are passed only when found is the very results instance (identity, not
        // equality), so pager pages never get them. A missing lyricContent becomes an empty
        // composable, and a missing trackContent falls back to the music-note icon.
        val sections: LazyGridScope.(SearchResults, List<Genre>, List<Playlist>) -> Unit = { found, foundGenres, foundPlaylists ->
            addSearchSections(
                found, if (found === results) lyricHits else emptyList(), foundGenres, foundPlaylists,
                onArtistClick, onAlbumClick, onAlbumPlay, onAlbumTracks, onQueryChange, onGenreClick, onPlaylistClick, onPlaylistPlay,
                onSearch, menuEntries, lyricContent ?: {}, trackContent ?: SearchSceneFixedContent.musicNoteIcon, selection, lyricsSelection,
            )
        }
        when {
            // Paged, scoped results need both a non-ALL filter and a pager; the chips go above the
            // pages.
            filter != LibraryFilter.ALL && pager != null -> {
                searchScopeChips(filter, onScopeChange)
                // Genres are passed empty, so no genre section appears in a scoped page.
                addScopeResults(filter, pager, pagerOffset, filterPlaylists(playlists, query), onPagerLoad, onPagerReset) { pageResults, pagePlaylists ->
                    sections(pageResults, emptyList(), pagePlaylists)
                }
            }
            else -> {
                // With ALL selected, chips still appear when a pager exists, so a scope can be
                // picked; without a pager, no chips appear.
                if (pager != null) {
                    searchScopeChips(filter, onScopeChange)
                }
                // Shows the complete results, with genres and playlists filtered by the current
                // query.
                sections(results, filterGenres(genres, query), filterPlaylists(playlists, query))
            }
        }
    }
}
