package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.TextStyles
import app.renlevo.desktop.Theme

/**
 * Draws the downloads screen from caller-owned state. It keeps only two pieces of local state: the
 * search text and a removal that is waiting for confirmation.
 */
@Composable
fun DownloadsScene(
    listState: LazyListState = rememberLazyListState(),
    items: List<DownloadedItem>,
    libraryFilter: LibraryFilter,
    onFilterSelected: (LibraryFilter) -> Unit,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onPlay: (DownloadedItem) -> Unit,
    onRemoveDownload: (DownloadedItem) -> Unit,
    modifier: Modifier = Modifier,
    onPlayNext: ((DownloadedItem) -> Unit)? = null,
    onAddToQueue: ((DownloadedItem) -> Unit)? = null,
    onShowAlbum: ((DownloadedItem) -> Unit)? = null,
    onOpenCollection: ((DownloadCollection) -> Unit)? = null,
    unavailableReason: String? = null,
    queuedNames: List<String> = emptyList(),
    upNext: List<String> = emptyList(),
    downloadingNow: Boolean = false,
    onCancelDownload: (() -> Unit)? = null,
    currentSpeed: Long = 0L,
    playlistsByName: Map<String, List<String>> = emptyMap(),
    artwork: @Composable (String, Modifier) -> Unit = { _, _ -> },
    onPlayAll: ((List<DownloadedItem>) -> Unit)? = null,
    onPlayAllNext: ((List<DownloadedItem>) -> Unit)? = null,
    onAddAllToQueue: ((List<DownloadedItem>) -> Unit)? = null,
    onPlayPlaylist: ((String, List<DownloadedItem>) -> Unit)? = null,
    onOpenArtist: ((String) -> Unit)? = null,
) {
    val pal = Theme.Palette
    // Removal requested from a grid; it only runs once the dialog below is confirmed.
    var pendingRemoveDownload by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Remembered without keys, so every grid gets the same lambda on each recomposition. It stores
    // the removal action rather than running it, which lets the dialog below decide.
    val requestRemove = remember { { action: () -> Unit -> pendingRemoveDownload = action } }
    var searchQuery by remember { mutableStateOf("") }
    // Recomputed only when items or the query change. A query made only of spaces counts as blank,
    // so it shows the full list instead of filtering everything out.
    val filteredItems = remember(items, searchQuery) {
        if (searchQuery.isBlank()) items
        else items.filter { item ->
            containsAnyIgnoreCase(searchQuery, item.title, item.artist, item.album)
        }
    }
    // Grouping works on the search result, so every grid and the flat list show only matching
    // items.
    val groups = remember(filteredItems, libraryFilter, playlistsByName) {
        LibraryGrouper.groupByFilter(filteredItems, libraryFilter, playlistsByName)
    }
    Box(
        modifier
            .fillMaxSize()
            .background(pal.surface0),
    ) {
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier.padding(
                    start = Spacing.large,
                    top = Spacing.large,
                    end = Spacing.large,
                    bottom = Spacing.small,
                ),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            ) {
                // Search and grouping are only offered when there is a list to work on.
                if (unavailableReason == null && !loading && error == null && items.isNotEmpty()) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FilterField(
                            searchQuery,
                            { searchQuery = it },
                            "Search downloads",
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Group",
                            color = pal.secondaryText,
                            style = TextStyles.label,
                        )
                        Spacer(Modifier.size(Spacing.medium))
                        // Offers every LibraryFilter entry. Selection is reported to the caller
                        // and shown only once the caller passes the new filter back.
                        segmentedControl(
                            LibraryFilter.entries,
                            libraryFilter,
                            { filter -> filter.label },
                            onFilterSelected,
                        )
                    }
                }
            }
            // The download strip does not depend on the branches below and still shows while
            // loading, on error or when downloads are unavailable.
            if (queuedNames.isNotEmpty() || downloadingNow) {
                downloadingNowStrip(
                    currentSpeed,
                    queuedNames,
                    downloadingNow,
                    onCancelDownload,
                )
            }
            if (upNext.isNotEmpty()) {
                UpNextStrip(upNext)
            }
            when {
                unavailableReason != null -> downloadsMessage(
                    "Downloads are not available yet",
                    unavailableReason,
                )
                loading -> downloadsMessage(
                    "Loading downloads...",
                    null,
                )
                error != null -> downloadsMessage(
                    "Could not read your downloads",
                    error,
                    "Retry",
                    onRetry,
                )
                items.isEmpty() -> downloadsMessage(
                    "No downloads yet",
                    "Mark tracks, albums, or playlists for offline in their detail pages.",
                )
                filteredItems.isEmpty() -> downloadsMessage(
                    "No matches",
                    "Nothing you have downloaded matches \"$searchQuery\".",
                )
                // Only the grid views route removals through requestRemove and the confirm dialog.
                libraryFilter == LibraryFilter.BY_ARTIST -> DownloadedArtistGrid(
                    groups,
                    artwork,
                    onOpenCollection,
                    onPlayAll,
                    onPlayAllNext,
                    onAddAllToQueue,
                    requestRemove,
                )
                libraryFilter == LibraryFilter.BY_ALBUM -> DownloadedAlbumGrid(
                    groups,
                    artwork,
                    onOpenCollection,
                    onPlayAll,
                    onPlayAllNext,
                    onAddAllToQueue,
                    requestRemove,
                    onOpenArtist,
                )
                libraryFilter == LibraryFilter.BY_PLAYLIST -> DownloadedPlaylistGrid(
                    groups,
                    playlistsByName,
                    artwork,
                    onOpenCollection,
                    onPlayAll,
                    onPlayAllNext,
                    onPlayPlaylist,
                    requestRemove,
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = Spacing.large,
                        end = Spacing.large,
                        bottom = Spacing.huge,
                    ),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The flat list gets onRemoveDownload directly, so a removal from this view is
                    // not routed through the confirm dialog.
                    populateDownloadGroups(
                        groups,
                        onPlay,
                        onPlayNext,
                        onAddToQueue,
                        onShowAlbum,
                        onRemoveDownload,
                    )
                }
            }
        }

        // Drawn after the Column inside the Box, so the dialog is layered above the whole screen.
        pendingRemoveDownload?.let { action ->
            ConfirmDialog(
                "Remove this download?",
                "Tracks that other downloaded albums or playlists still use stay on this device. Your library on the server is untouched.",
                "Remove Download",
                {
                    // Clearing the pending action before running it closes the dialog first, and a
                    // second confirm cannot run the same action again.
                    pendingRemoveDownload = null
                    action()
                },
                { pendingRemoveDownload = null },
            )
        }
    }
}
