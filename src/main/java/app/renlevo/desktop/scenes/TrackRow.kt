package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

/**
 * A song in Search's lists ([SearchTrackRow]): the library's song row ([SongRow.renderLibraryTrackRow]), with its
 * number in place of the cover when [showNumber]. A click plays it ([onClick]); with Ctrl or Shift held it goes to
 * [onSelectionMode] instead. [queue] is the selection it is part of.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun TrackRow(
    track: Track,
    index: Int,
    showNumber: Boolean,
    onClick: () -> Unit,
    artwork: @Composable (String, Modifier) -> Unit,
    selected: Boolean = false,
    compact: Boolean = false,
    queue: List<Track>? = null,
    onSelectionMode: ((SelectionMode) -> Unit)? = null,
    isOffline: Boolean = false,
) = SongRow.renderLibraryTrackRow(
    track, index, false, onClick, artwork, isUploading = selected, queueTracks = queue,
    onSelectQueueTracks = onSelectionMode ?: { onClick() }, showArtwork = !showNumber,
)
