/*
 * Builds the lazy-list contents of a playlist detail screen and renders each track row with its
 * context menu. addListSections adds keyed items to a LazyListScope in a fixed order: an actions
 * bar, the header, an optional notice, then either a loading, error or empty state or, when tracks
 * exist, a filter item followed by one row per filtered track. Each row goes through
 * renderTrackItem, which works out the row's track, its original index and any multi-selection,
 * then wraps TrackRowContent in ActionableContainer along with a remembered menu builder. A few
 * small helpers clear a MutableState<Boolean> flag, some then invoking a callback, and
 * SyncToggleIcon draws a tappable sync icon.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppColors
import app.renlevo.desktop.onPress

/**
 * Has no fields, so all state lives in the MutableState arguments and callbacks that callers pass
 * in.
 */
object PlaylistDetailScene {

    private fun addListSections(
        trackCount: Int,
        displayTracks: List<Track>,
        isLoading: Boolean,
        error: String?,
        isSearching: Boolean,
        filteredTracks: List<IndexedValue<Track>>,
        filterVisible: MutableState<Boolean>,
        onSearch: (String, Boolean) -> Unit,
        playlist: Playlist,
        enableNaviSync: Boolean,
        naviCohortLabel: String?,
        isNaviCohortLocked: Boolean,
        isNaviSyncing: Boolean,
        onNaviSyncToggle: () -> Unit,
        onRemoveFromCohort: (Int, Int) -> Unit,
        displayMetrics: List<Track>,
        onShuffle: () -> Unit,
        onPlayTopAmount: () -> Unit,
        onDownloadAll: () -> Unit,
        onDownloadTopAmount: () -> Unit,
        showStaleCoverPrompt: Boolean,
        onReportNaviBadCover: () -> Unit,
        extraContent: @Composable (Track, Modifier) -> Unit,
        selectedIds: Set<Int>,
        menuExpanded: MutableState<Boolean>,
        addToPlaylistExpanded: MutableState<Boolean>,
        isConfirmingDelete: MutableState<Boolean>,
        freeUserPlaylists: MutableState<Boolean>,
        onAddSelectedToPlaylist: () -> Unit,
        skipAndroidOpenFile: AppColors,
        isRemovingPlaylist: MutableState<Boolean>,
        onRemovePlaylist: () -> Unit,
        showDecodableHint: List<IndexedValue<Track>>,
        dismissedHintFor: (Int, Int) -> Unit,
        onDismissHint: (Track) -> Unit,
        searchQuery: FavoriteIds,
        searchInput: Map<Int, Float>,
        onQueryChange: (String) -> Unit,
        onTrackDownload: (Track) -> Unit,
        favorites: (Track) -> Unit,
        downloadProgress: (Track) -> Unit,
        savePlaylistLabel: (String) -> String,
        downloadMessageQueued: (Track) -> Unit,
        staleCoverRefreshMessage: (Track) -> Unit,
        deleteMessageInProgress: (Track) -> Unit,
        onDownloadPlaylist: (Int, Int) -> Unit,
        onRetry: (Track) -> Unit,
        indexedSelectedTracks: (Track) -> Unit,
        onTrackClick: (Int) -> Unit,
        onSelect: (List<Pair<Int, Boolean>>) -> Unit,
        isAnonymousMode: (Track) -> Unit,
        onCopy: (Int) -> Unit,
        onRemoveIndexed: (Int) -> Unit,
        trackUrl: (Int) -> String,
        onNaviShare: (Track) -> Unit,
        onDeleteLocalCopy: Set<Int>,
        historyPlays: SelectionState<Int>,
        historyLastPlayed: String,
        offlineTab: (Int, Int) -> Unit,
        selectionState: MutableState<Boolean>,
        onSelectionChange: MutableState<Boolean>,
        onShuffleOverlayShowRequest: MutableState<Boolean>,
        scope: LazyListScope
    ) {
        // The actions item is dropped while the filter is visible. Fixed string keys let the lazy
        // list keep the identity of the other items when it appears or disappears.
        if (!filterVisible.value) {
            scope.item(key = "actions") {
                ActionsItem(onSearch)
            }
        }

        // Always present, whatever the loading, error or search state.
        scope.item(key = "header") {
            PlaylistHeader(
                playlist,
                enableNaviSync,
                naviCohortLabel,
                isNaviCohortLocked,
                displayTracks,
                isNaviSyncing,
                onNaviSyncToggle,
                onRemoveFromCohort,
                displayMetrics,
                onShuffle,
                onPlayTopAmount,
                onDownloadAll,
                onDownloadTopAmount,
                showStaleCoverPrompt,
                onReportNaviBadCover,
                extraContent,
                selectedIds,
                menuExpanded,
                addToPlaylistExpanded,
                isConfirmingDelete,
                freeUserPlaylists
            )
        }

        // A count of zero or below skips the notice entirely.
        if (trackCount > 0) {
            scope.item(key = "undecodable") {
                unreadableSongsNotice(trackCount, onAddSelectedToPlaylist)
            }
        }

        // The three empty states are exclusive and checked in order: loading beats error, and
        // error beats plain empty. Example: no tracks, isLoading true and a non-null error shows
        // only the loading item, and the error item replaces it once isLoading turns false.
        if (displayTracks.isEmpty() && isLoading) {
            scope.item(key = "loading") {
                loadingIndicator(skipAndroidOpenFile)
            }
        } else if (displayTracks.isEmpty() && error != null) {
            scope.item(key = "error") {
                errorWithRetry(error, onAddSelectedToPlaylist)
            }
        } else if (displayTracks.isEmpty()) {
            scope.item(key = "empty") {
                emptyPlaylistNotice()
            }
        } else {
            // Reached only when displayTracks has at least one track, so an empty playlist never
            // shows the filter item.
            scope.item(key = "filter") {
                renderFilterItem(isRemovingPlaylist, onRemovePlaylist, menuExpanded)
            }

            // With a search running but no matches, the items call below gets count 0, so this
            // notice is the only thing after the filter.
            if (isSearching && filteredTracks.isEmpty()) {
                scope.item(key = "filter-empty") {
                    renderNoMatches(skipAndroidOpenFile, isRemovingPlaylist)
                }
            }

            // Adds one row per entry of filteredTracks. LazyList needs unique keys, so
            // trackItemKey must not repeat itself or produce any fixed key used above. Rows
            // receive filteredTracks as displayTracks and showDecodableHint as filteredTracks, so
            // each index is a position in filteredTracks.
            scope.items(
                count = filteredTracks.size,
                key = { index -> trackItemKey(filteredTracks, index) }
            ) { index ->
                renderTrackItem(
                    displayTracks = filteredTracks,
                    isSearching = isSearching,
                    filteredTracks = showDecodableHint,
                    dismissedHintFor = dismissedHintFor,
                    displayMetrics = displayMetrics,
                    onDismissHint = onDismissHint,
                    searchQuery = searchQuery,
                    searchInput = searchInput,
                    markedIds = selectedIds,
                    onQueryChange = onQueryChange,
                    isNaviSyncing = isNaviSyncing,
                    onRemoveFromCohort = onRemoveFromCohort,
                    onTrackDownload = onTrackDownload,
                    favorites = favorites,
                    downloadProgress = downloadProgress,
                    savePlaylistLabel = savePlaylistLabel,
                    downloadMessageQueued = downloadMessageQueued,
                    staleCoverRefreshMessage = staleCoverRefreshMessage,
                    deleteMessageInProgress = deleteMessageInProgress,
                    onDownloadPlaylist = onDownloadPlaylist,
                    onRetry = onRetry,
                    indexedSelectedTracks = indexedSelectedTracks,
                    onTrackClick = onTrackClick,
                    onSelect = onSelect,
                    isAnonymousMode = isAnonymousMode,
                    onCopy = onCopy,
                    onRemoveIndexed = onRemoveIndexed,
                    trackUrl = trackUrl,
                    onNaviShare = onNaviShare,
                    selectedIds = onDeleteLocalCopy,
                    historyPlays = historyPlays,
                    historyLastPlayed = historyLastPlayed,
                    offlineTab = offlineTab,
                    extraContent = extraContent,
                    filterVisible = filterVisible,
                    menuExpanded = menuExpanded,
                    selectionState = selectionState,
                    onSelectionChange = onSelectionChange,
                    onShuffleOverlayShowRequest = onShuffleOverlayShowRequest,
                    allTracks = displayTracks,
                    itemScope = this,
                    indexedValue = index
                )
            }
        }
    }

    /**
     * Clears the flag before passing the query on, so the callback already sees the state as
     * false.
     */
    private fun onSearchSubmit(function: (String) -> Unit, state: MutableState<Boolean>, query: String) {
        state.value = false
        function(query)
    }

    /**
     * Sets the flag to false. reset, collapse and dismiss share this body and differ only in name.
     */
    private fun reset(state: MutableState<Boolean>) {
        state.value = false
    }

    private fun collapse(state: MutableState<Boolean>) {
        state.value = false
    }

    /**
     * Clears the flag, then reports true to the callback. onExpandedChanged does the same but
     * reports false.
     */
    private fun expand(function: (Boolean) -> Unit, state: MutableState<Boolean>) {
        state.value = false
        function(true)
    }

    private fun dismiss(state: MutableState<Boolean>) {
        state.value = false
    }

    private fun onExpandedChanged(function: (Boolean) -> Unit, state: MutableState<Boolean>) {
        state.value = false
        function(false)
    }

    /**
     * The flag is set to false before the action runs, so it stays false even if the action
     * throws.
     */
    private fun onConfirm(function: () -> Unit, state: MutableState<Boolean>) {
        state.value = false
        function()
    }

    /**
     * Precondition: indexedValue lies in 0 until displayTracks.size. addListSections ensures this
     * by using filteredTracks.size as the item count and passing that same list as displayTracks.
     */
    @Composable
    private fun renderTrackItem(
        displayTracks: List<IndexedValue<Track>>,
        isSearching: Boolean,
        filteredTracks: List<IndexedValue<Track>>,
        dismissedHintFor: (Int, Int) -> Unit,
        displayMetrics: List<Track>,
        onDismissHint: (Track) -> Unit,
        searchQuery: FavoriteIds,
        searchInput: Map<Int, Float>,
        markedIds: Set<Int>,
        onQueryChange: (String) -> Unit,
        isNaviSyncing: Boolean,
        onRemoveFromCohort: (Int, Int) -> Unit,
        onTrackDownload: (Track) -> Unit,
        favorites: (Track) -> Unit,
        downloadProgress: (Track) -> Unit,
        savePlaylistLabel: (String) -> String,
        downloadMessageQueued: (Track) -> Unit,
        staleCoverRefreshMessage: (Track) -> Unit,
        deleteMessageInProgress: (Track) -> Unit,
        onDownloadPlaylist: (Int, Int) -> Unit,
        onRetry: (Track) -> Unit,
        indexedSelectedTracks: (Track) -> Unit,
        onTrackClick: (Int) -> Unit,
        onSelect: (List<Pair<Int, Boolean>>) -> Unit,
        isAnonymousMode: (Track) -> Unit,
        onCopy: (Int) -> Unit,
        onRemoveIndexed: (Int) -> Unit,
        trackUrl: (Int) -> String,
        onNaviShare: (Track) -> Unit,
        selectedIds: Set<Int>,
        historyPlays: SelectionState<Int>,
        historyLastPlayed: String,
        offlineTab: (Int, Int) -> Unit,
        extraContent: @Composable (Track, Modifier) -> Unit,
        filterVisible: MutableState<Boolean>,
        menuExpanded: MutableState<Boolean>,
        selectionState: MutableState<Boolean>,
        onSelectionChange: MutableState<Boolean>,
        onShuffleOverlayShowRequest: MutableState<Boolean>,
        allTracks: List<Track>,
        itemScope: LazyItemScope,
        indexedValue: Int
    ) {
        val trackClickY = displayTracks.get(indexedValue).value
        val originalIndex = displayTracks.get(indexedValue).index
        // While filtering, the row's position in the unfiltered list; otherwise its own position.
        val autoStartMode = if (isSearching) {
            // Example: indexedValue 0 holds original index 7 and filteredTracks has indexes [3, 7,
            // 9], which gives 1. If 7 were absent, indexOfFirst returns -1, takeIf discards it,
            // and 0 is used.
            filteredTracks.indexOfFirst {
                it.index == originalIndex
            }.takeIf { it >= 0 } ?: indexedValue
        } else {
            indexedValue
        }
        // Holds the original indexes of every displayed row. It is rebuilt on each recomposition
        // of each row, so the cost grows with list length times the number of rows composed.
        val displayedErrorCount = displayTracks.map { it.index }
        // The other selected tracks when this row belongs to a multi-selection.
        val disableScrollHeader = if (selectedIds.contains(displayTracks.get(indexedValue).index) && selectedIds.size > 1) {
            // Membership is checked in selectedIds, not markedIds. A lone selection such as {4}
            // yields an empty list, and selected tracks missing from filteredTracks are left out.
            filteredTracks
                .filter { selectedIds.contains(it.index) }
                .map { it.value }
        } else emptyList()

        // The keys are exactly the values contextMenuItems captures below. Any new argument added
        // to that call must also be added here, or the menu keeps a stale value. A callback passed
        // as a new lambda instance on every recomposition changes its key and rebuilds the lambda.
        val menuItems = remember(
            disableScrollHeader, dismissedHintFor, displayMetrics, autoStartMode, onDismissHint, searchQuery,
            trackClickY, searchInput, markedIds, onQueryChange, isNaviSyncing, originalIndex, onRemoveFromCohort,
            onTrackDownload, favorites, downloadProgress, savePlaylistLabel, downloadMessageQueued,
            staleCoverRefreshMessage, deleteMessageInProgress, onDownloadPlaylist, onRetry, indexedSelectedTracks,
            onTrackClick, onSelect, isAnonymousMode, onCopy, onRemoveIndexed, trackUrl, onNaviShare
        ) {
            {
                // Deferred: contextMenuItems runs only when ActionableContainer invokes this
                // lambda, not while the row is being composed.
                contextMenuItems(
                    disableScrollHeader, dismissedHintFor, onDismissHint, searchQuery, trackClickY, searchInput,
                    markedIds, onQueryChange, onTrackDownload, favorites, downloadProgress, savePlaylistLabel,
                    downloadMessageQueued, staleCoverRefreshMessage, deleteMessageInProgress, onDownloadPlaylist,
                    onRetry, indexedSelectedTracks, onTrackClick, onSelect, isAnonymousMode, onCopy,
                    onRemoveIndexed, trackUrl, onNaviShare, displayMetrics, autoStartMode, isNaviSyncing,
                    originalIndex, onRemoveFromCohort
                )
            }
        }

        // TrackRowContent receives both indexedValue and originalIndex, plus autoStartMode and
        // allTracks. This lets it address the row in the filtered list as well as in the wider
        // track list.
        ActionableContainer(menuItems) {
            TrackRowContent(
                displayTracks,
                indexedValue,
                historyPlays,
                selectedIds,
                historyLastPlayed,
                trackClickY,
                searchInput,
                onRemoveFromCohort,
                displayMetrics,
                autoStartMode,
                searchQuery,
                trackUrl,
                markedIds,
                onRetry,
                onQueryChange,
                disableScrollHeader,
                offlineTab,
                displayedErrorCount,
                extraContent,
                onDismissHint,
                filterVisible,
                isNaviSyncing,
                menuExpanded,
                originalIndex,
                selectionState,
                onSelectionChange,
                onShuffleOverlayShowRequest,
                isSearching,
                allTracks
            )
        }
    }

    /**
     * A 28dp press target around an 18dp icon, centred, so the hit area is larger than the icon.
     * The tint is the only visual sign of state: accent when isSynced, muted otherwise. The
     * content description stays the same in both states.
     */
    @Composable
    private fun SyncToggleIcon(onToggleSync: () -> Unit, isSynced: Boolean, colors: AppColors) {
        Box(
            modifier = Modifier.size(28.dp).onPress(onToggleSync),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Sync,
                "Keep in sync",
                Modifier.size(18.dp),
                if (isSynced) colors.accent else colors.muted
            )
        }
    }
}
