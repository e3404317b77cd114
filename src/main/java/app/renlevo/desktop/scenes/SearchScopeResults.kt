/*
 * Builds the lazy-grid sections of a search scene from downloaded tracks, scope filters and one
 * SearchPager's results, and filters genres and playlists by query text. addScopeResults keeps
 * only the kind of result the chosen filter names and passes it to the caller's onItems for
 * rendering. It then appends at most one trailing status item. The query filters return nothing
 * for a blank query, and the emptiness checks all share the SearchResults.isEmpty rule at the end.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.android.model.LibraryFilter
import app.renlevo.android.model.SearchPager
import androidx.compose.foundation.lazy.grid.GridItemSpan

internal fun LazyGridScope.addOfflineSection(
    query: String,
    offlineSongs: List<Track>?,
    onSelectOfflineTrack: (Int, List<Track>) -> Unit,
    icon: (@Composable (String, Modifier) -> Unit)?,
) {
    // The full-width hint comes first in every case, before any prompt or results.
    item(key = "offline-hint", span = { GridItemSpan(maxLineSpan) }) {
        SearchSceneFixedContent.downloadSearchNotice(this)
    }

    when {
        // Branch order matters. A non-blank query with a loaded but empty list shows the no-match
        // card. A blank query shows the prompt even when the list is null.
        query.isNotBlank() && offlineSongs != null && offlineSongs.isEmpty() -> {
            addGridItem("offline-no-results") { SearchSceneFixedContent.noDownloadMatches() }
        }

        query.isBlank() -> {
            addGridItem("offline-prompt") { SearchSceneFixedContent.offlineSearchPrompt() }
        }

        // A non-blank query with a null list adds nothing after the hint.
        offlineSongs == null -> {
            Unit
        }

        else -> {
            item(key = "offline-songs-header", span = { GridItemSpan(maxLineSpan) }) {
                SearchSceneFixedContent.songsLabel(this)
            }
            // Each row's click lambda is remembered per listener, index and list, so it is rebuilt
            // only when one of them changes.
            itemsIndexed(
                items = offlineSongs,
                key = ::offlineTrackKey,
                span = ::offlineTrackSpan,
            ) { index, track ->
                val onSelect = remember(onSelectOfflineTrack, index, offlineSongs) {
                    { onSelectOfflineTrack(index, offlineSongs) }
                }
                TrackRow(
                    track,
                    index,
                    false,
                    onSelect,
                    // Without a caller-supplied cover, a generic music note is shown.
                    icon ?: { _, modifier -> AlbumCardIcon(Icons.Filled.MusicNote, modifier) },
                    isOffline = true,
                )
            }
        }
    }
}

private fun LazyGridScope.addScopeChips(
    filter: LibraryFilter,
    onChange: (LibraryFilter) -> Unit,
) {
    item(key = "search-scope-chips", span = { GridItemSpan(maxLineSpan) }) {
        // There is one chip per LibraryFilter entry, in declaration order, and the chip equal to
        // filter is shown as selected. Tapping any chip, the current one included, calls onChange
        // with that entry.
        androidx.compose.foundation.layout.Row { LibraryFilter.entries.forEach { FilterChip(it.filterLabel(), it == filter) { onChange(it) } } }
    }
}

/**
 * Only ALL gets its own literal label. The other entries reuse the matching SearchTab title.
 */
fun LibraryFilter.filterLabel() = when (this) {
    LibraryFilter.ALL -> "All"
    LibraryFilter.SONGS -> SearchTab.SONGS.title
    LibraryFilter.ALBUMS -> SearchTab.ALBUMS.title
    LibraryFilter.ARTISTS -> SearchTab.ARTISTS.title
    LibraryFilter.PLAYLISTS -> SearchTab.PLAYLISTS.title
}

internal fun LazyGridScope.addScopeResults(
    filter: LibraryFilter,
    scopedSearchPager: SearchPager,
    columnCount: Int,
    playlists: List<Playlist>,
    onLoadMore: () -> Unit,
    onFailedRetry: () -> Unit,
    onItems: LazyGridScope.(SearchResults, List<Playlist>) -> Unit,
) {
    // A single result kind is kept: SONGS keeps only tracks. PLAYLISTS and ALL get an empty
    // SearchResults, and playlists are supplied separately below.
    val scopedResults = when (filter) {
        LibraryFilter.SONGS -> SearchResults(tracks = scopedSearchPager.tracks)
        LibraryFilter.ALBUMS -> SearchResults(albums = scopedSearchPager.albums)
        LibraryFilter.ARTISTS -> SearchResults(artists = scopedSearchPager.artists)
        else -> SearchResults()
    }
    val scopedPlaylists = if (filter == LibraryFilter.PLAYLISTS) playlists else emptyList()
    // Results are added before the status item, so any status item appears after them.
    onItems(scopedResults, scopedPlaylists)
    val empty = scopedResults.isEmpty && scopedPlaylists.isEmpty()
    // The first matching branch wins. For a filter that is not an entity kind, pager state is
    // ignored. Otherwise loading beats failure, and failure beats empty. If there are results and
    // endReached is true, nothing is appended.
    when {
        !filter.isEntityKind -> {
            if (empty) addNoResults()
        }
        scopedSearchPager.loading -> {
            addGridItem("scope-loading") { stubLoadingIndicator(empty) }
        }
        scopedSearchPager.failed -> {
            addGridItem("scope-failed") { ErrorState(onFailedRetry) }
        }
        empty -> {
            addNoResults()
        }
        !scopedSearchPager.endReached -> {
            // The key carries the current result count, for example "scope-more-20" with 20
            // tracks. When a page adds results, the key changes and a new spacer item is composed.
            item(
                key = "scope-more-${scopedResults.tracks.size + scopedResults.albums.size + scopedResults.artists.size}",
                span = ::spacerSpan,
            ) {
                LaunchedSpacer(onLoadMore, this)
            }
        }
    }
}

private fun LazyGridScope.addNoResults() {
    addGridItem("scope-no-results") { SearchSceneFixedContent.noResultsCard() }
}

fun filterGenres(genres: List<Genre>, query: String): List<Genre> {
    val trimmed = query.trim()
    // A blank or whitespace-only query yields an empty list rather than every genre.
    if (trimmed.isEmpty()) return emptyList()
    return genres.filter { it.name.contains(trimmed, ignoreCase = true) }
}

fun filterPlaylists(playlists: List<Playlist>, query: String): List<Playlist> {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return emptyList()
    return playlists.filter {
        // A null comment counts as empty. A playlist matches when its name or comment contains the
        // trimmed query, ignoring case.
        it.name.contains(trimmed, ignoreCase = true) ||
            it.comment.orEmpty().contains(trimmed, ignoreCase = true)
    }
}

internal fun hasNoResults(
    results: SearchResults,
    genres: List<Genre>,
    playlists: List<Playlist>,
    offlineSongs: List<Track>,
): Boolean = results.isEmpty && genres.isEmpty() && playlists.isEmpty() && offlineSongs.isEmpty()

/**
 * Tabs come in a fixed order and empty kinds are skipped. For example, only tracks and genres give
 * [GENRES, SONGS].
 */
fun availableCategories(
    results: SearchResults,
    genres: List<Genre>,
    playlists: List<Playlist>,
): List<SearchTab> = buildList {
    if (results.artists.isNotEmpty()) add(SearchTab.ARTISTS)
    if (results.albums.isNotEmpty()) add(SearchTab.ALBUMS)
    if (genres.isNotEmpty()) add(SearchTab.GENRES)
    if (playlists.isNotEmpty()) add(SearchTab.PLAYLISTS)
    if (results.tracks.isNotEmpty()) add(SearchTab.SONGS)
}

/** True when the search found no artist, album or song. */
internal val SearchResults.isEmpty: Boolean get() = artists.isEmpty() && albums.isEmpty() && tracks.isEmpty()
