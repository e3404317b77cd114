package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.data.DownloadHistory
import app.renlevo.desktop.data.QueuedBatch
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress

// ---------------------------------------------------------------------------
// Design tokens
// ---------------------------------------------------------------------------
// Orange accent colour.
private val failedColor = Color(0xFFFF9500)

/**
 * Default for rows without pause support: the pause icon still shows but pressing it does nothing.
 */
private fun noOp() {}

/** Queue every track from [entry] that's still missing. Returns an error
 *  notice when everything is already downloaded, else null. */
private fun queueMissingTracks(
    entry: DownloadHistory.Entry,
    existing: Set<String>,
    onQueue: (List<Track>, String) -> Unit,
): Pair<String, String>? {
    // Only tracks whose key is not in existing come back, so a partly downloaded entry queues just
    // the gaps.
    val missing = entry.retryTracksExcluding(existing)
    // Nothing is queued in this case; the notice is paired with entryId so the caller can show it
    // against that entry.
    if (missing.isEmpty()) {
        return entry.entryId to "Every track in ${entry.title} is already on this computer."
    }
    onQueue(missing, entry.title)
    return null
}

/**
 * Queued batch row: cover tile, title and track count, a pause/resume
 * action and a remove action.
 */
@Composable
private fun UpNextRow(
    batch: QueuedBatch,
    coverSlot: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
    isPaused: Boolean = false,
    onPauseResume: () -> Unit = ::noOp,
    onRemove: () -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.shapes.rowCornerRadius()))
            .background(colors.elevated)
            .padding(Dimens.spacing.rowPadding()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.itemGap()),
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .drawWithDefaultContent()
                .clip(RoundedCornerShape(AppShapes.shapes.thumbnailCornerRadius()))
                .background(colors.focused),
        ) {
            // The focused background shows through as a placeholder when coverArtId is null or the
            // slot draws nothing.
            coverSlot(batch.coverArtId, Modifier.fillMaxSize())
        }
        // weight(1f) gives the text all leftover width, so a long title ellipsizes instead of
        // pushing the two icons out.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = batch.title,
                color = colors.textPrimary,
                style = AppTypography.typography.title(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only exactly 1 is singular; 0 reads "0 tracks".
            Text(
                text = if (batch.trackCount == 1) "1 track" else "${batch.trackCount} tracks",
                color = colors.textSecondary,
                style = AppTypography.typography.caption(),
            )
        }
        // The label shows the action a press will take, so a paused batch shows PlayArrow and
        // "Resume". The title keeps each row's description distinct.
        val pauseLabel = if (isPaused) "Resume ${batch.title}" else "Pause ${batch.title}"
        Tooltip(pauseLabel) {
            Icon(
                imageVector = if (isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                contentDescription = pauseLabel,
                modifier = Modifier.size(18.dp).onPress(onPauseResume),
                tint = colors.textSecondary,
            )
        }
        Icon(
            imageVector = Icons.Filled.Cancel,
            contentDescription = "Remove ${batch.title} from queue",
            modifier = Modifier.size(18.dp).onPress(onRemove),
            tint = colors.textTertiary,
        )
    }
}
