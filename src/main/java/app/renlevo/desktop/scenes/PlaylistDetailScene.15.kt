package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.AccessoryKind
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackRowAccessories
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors

private fun MutableState<Boolean>.isRefreshing(): Boolean = value
private fun MutableState<Boolean>.setFlag(value: Boolean) {
    this.value = value
}

/**
 * The flag is set to true before the lambda runs, so the callback already sees the updated state.
 */
private fun (() -> Unit).dismissAndInvoke(state: MutableState<Boolean>) {
    state.setFlag(true)
    this()
}

// Accessory cluster of a track row: rating, drag handle, favorite, download, badges and duration.
@Composable
private fun TrackRowContent(
    rating: Int,
    dragHandle: Modifier?,
    onToggleFavorite: (() -> Unit)?,
    accessories: TrackRowAccessories,
    hideDuration: Boolean,
    track: Track,
    colors: DesktopColors,
    isReordering: State<Boolean>,
    isFavorite: Boolean,
    isDownloading: Boolean,
    downloadLocked: Boolean,
    onDownload: () -> Unit,
) {
    // A rating of zero or below shows no stars.
    if (rating > 0) {
        AccessorySlot(AccessoryKind.RATING) {
            trackStarRating(rating, colors)
        }
    }
    // The handle appears only while reordering is active and the caller supplied a handle
    // modifier; otherwise no drag affordance is drawn.
    if (isReordering.value && dragHandle != null) {
        // The caller's modifier comes first so its drag gesture covers the whole 24dp box, larger
        // than the 16dp icon.
        Box(dragHandle.size(24.dp), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Filled.DragIndicator,
                contentDescription = "Drag to reorder",
                modifier = Modifier.size(16.dp),
                tint = colors.textSecondary,
            )
        }
    }
    // A null callback hides the favorite button entirely.
    if (onToggleFavorite != null) {
        AccessorySlot(AccessoryKind.FAVORITE) {
            trackFavoriteButton(onToggleFavorite, isFavorite, colors)
        }
    }
    if (accessories.showDownload) {
        AccessorySlot(AccessoryKind.DOWNLOAD) {
            trackDownloadIndicator(isDownloading, colors, downloadLocked, onDownload)
        }
    }
    AccessoryBadgeSlots {
        trackRowBadges(track)
    }
    if (!hideDuration) {
        DurationText(TrackFormatting.formatDuration(track.duration), AppTypography.caption, colors.textSecondary)
    }
}
