package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.PathGrouper
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.StyleTagParser
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackSearch
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens

/**
 * Emits rows in a fixed order: the supplied header, the playlist header, then the optional unread
 * strip, spinner and error message.
 */
private fun LazyListScope.PlaylistBody(
    playlist: Playlist,
    shortenTitle: Boolean,
    titlePrefix: String,
    styleTagsEnabled: Boolean,
    tracks: List<Track>,
    useCustomPlay: Boolean,
    onCustomPlay: () -> Unit,
    onPlayAll: (List<Track>, Int) -> Unit,
    playableTracks: List<Track>,
    onSearch: () -> Unit,
    onAddToQueue: () -> Unit,
    onPlayNext: () -> Unit,
    onClearSelection: () -> Unit,
    canDelete: Boolean,
    onRequestDelete: () -> Unit,
    headerActions: @Composable (Any?, Any?) -> Unit,
    selectedTrackIds: Set<String>,
    expandedState: MutableState<Boolean>,
    titleTextState: MutableState<String>,
    commentTextState: MutableState<String>,
    isPublicState: MutableState<Boolean>,
    provideHeader: @Composable () -> Unit,
    unreadTracksCount: Int,
    onUnreadTracksClick: () -> Unit,
    isRefreshing: Boolean,
    colors: DesktopColors,
    refreshError: String?,
    onRefresh: () -> Unit,
) {
    val expanded by expandedState
    var titleText by titleTextState
    var commentText by commentTextState
    var isPublic by isPublicState

    item { provideHeader() }

    item {
        val playlistName = PathGrouper.lastSegmentIf(playlist.name, shortenTitle, titlePrefix)
        val comment = StyleTagParser.resolveEnabled(playlist.comment, styleTagsEnabled)
        val trackCount = tracks.size
        // A track with no duration counts as zero, so durations 180, null and 200 sum to 380.
        val totalDuration = tracks.sumOf { it.duration ?: 0 }

        // Without a custom play action, play the playable tracks from the first one.
        val onPlay = if (useCustomPlay) {
            onCustomPlay
        } else {
            // Keyed on both inputs so the play lambda is rebuilt when the callback or the playable
            // list changes, rather than keeping an earlier list.
            remember(onPlayAll, playableTracks) { { onPlayAll(playableTracks, 0) } }
        }

        Header(
            playlist,
            playlistName,
            comment,
            trackCount,
            totalDuration,
            onSearch,
            onPlay,
            onAddToQueue,
            tracks.isNotEmpty(),
            tracks.count { selectedTrackIds.contains(it.id) },
            onPlayNext,
            onClearSelection,
            canDelete,
            onRequestDelete,
            expanded,
            titleText,
            remember { { value: String -> titleText = value } },
            commentText,
            remember { { value: String -> commentText = value } },
            isPublic,
            remember { { value: Boolean -> isPublic = value } },
            headerActions,
        )
    }

    // No row at zero; a count of exactly one gets singular wording.
    if (unreadTracksCount > 0) {
        item {
            showLibraryErrorStrip(
                if (unreadTracksCount == 1) "1 song in this playlist could not be read and is not shown."
                else "$unreadTracksCount songs in this playlist could not be read and are not shown.",
                onUnreadTracksClick,
            )
        }
    }

    if (isRefreshing) {
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.Spacing.itemPadding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = colors.accent)
            }
        }
    }

    // Not exclusive with the spinner above; both rows appear if refreshing while an error is set.
    if (refreshError != null) {
        item {
            StateMessage(
                icon = Icons.Filled.PlaylistPlay,
                title = "Couldn't load these songs",
                message = refreshError,
                actionLabel = "Retry",
                onAction = onRefresh,
            )
        }
    }
}

/** Stores the typed text; when it passes [TrackSearch.isComplete] while expanded, runs [onSubmit] and clears the expanded flag. */
private fun nameTextChangeHandler(
    onSubmit: () -> Unit,
    nameTextState: MutableState<String>,
    expandedState: MutableState<Boolean>,
): (String) -> Unit {
    var nameText by nameTextState
    var expanded by expandedState
    return { value: String ->
        nameText = value
        // The text is always stored first; submit fires only while expanded, and clearing the flag
        // means later typing cannot submit again until the flag is set again.
        if (TrackSearch.isComplete(value) && expanded) {
            onSubmit()
            expanded = false
        }
    }
}
