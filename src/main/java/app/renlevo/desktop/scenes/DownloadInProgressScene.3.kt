package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.data.BatchTrack
import app.renlevo.desktop.onPress

@Composable
private fun BatchTrackRow(track: BatchTrack) {
    val c = DesktopThemeColors.getColors()
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
    ) {
        // Weight 1f gives the title the remaining width and lets it ellipsize, so the dot stays at
        // the row's end. Queued titles use the dimmer tertiary color.
        Text(
            track.title,
            Modifier.weight(1f),
            color = if (track.state == BatchTrack.TrackState.WAITING) c.textTertiary else c.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTypography.Typography.bodySmall,
        )
        // Both whens are expressions over the enum, so a new TrackState will not compile until it
        // gets a color here and a label below. DONE and FAILED use fixed colors that stay the same
        // in every theme.
        val dotColor = when (track.state) {
            BatchTrack.TrackState.DONE -> accentColor
            BatchTrack.TrackState.FAILED -> failedColor
            BatchTrack.TrackState.DOWNLOADING -> c.accentSolid
            BatchTrack.TrackState.WAITING -> c.focused
        }
        // This label becomes the dot's content description, so screen readers get the state that
        // the color alone shows.
        val statusText = when (track.state) {
            BatchTrack.TrackState.DONE -> "Done"
            BatchTrack.TrackState.FAILED -> "Failed"
            BatchTrack.TrackState.DOWNLOADING -> "Downloading"
            BatchTrack.TrackState.WAITING -> "Queued"
        }
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(dotColor)
                .semantics { contentDescription = statusText }
        )
    }
}

// Status dot colors for finished and failed tracks
private val accentColor = Color(0xFF34C759)
private val failedColor = Color(0xFFFF9500)

/**
 * Clicks are handled through onPress on the 18dp icon. Callers supply the accessibility label.
 */
@Composable
private fun UpNextPlayPauseIcon(
    isPlaying: Boolean,
    c: DesktopColors,
    onClick: () -> Unit,
    contentDescription: String,
) {
    val icon = if (isPlaying) Icons.Filled.PlayCircle else Icons.Filled.PauseCircle
    val color = if (isPlaying) c.accentSolid else c.textTertiary
    Icon(
        icon,
        contentDescription = contentDescription,
        Modifier.size(18.dp).onPress(onClick),
        color,
    )
}
