/*
 * Lays out a one-row now-playing scrubber with a leading elapsed-time label, a weighted seek bar
 * in the middle and a trailing time label whose text depends on timeMode. While a drag is in
 * progress, the caller-held seekFraction overrides the playback progress for both the bar and the
 * time labels, so they follow the drag before onSeekFinished receives the final fraction. A marker
 * with a tooltip is overlaid on the leading label when the tracker's reported id matches the
 * current track's id.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.PlaybackStateTracker
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.player.DesktopPlaybackState
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Minimum width shared by both time labels and the box around the leading label, so each reserves
 * at least this much space in the row.
 */
private val ButtonSize = 40.dp

/**
 * Desktop expanded now-playing scrubber: position label, seek bar and trailing time label.
 */
@Composable
internal fun ExpandedScrubber(
    playbackState: DesktopPlaybackState,
    seekFraction: Float?,
    onSeek: (Float?) -> Unit,
    onSeekFinished: (Float) -> Unit,
    showRemaining: Boolean = true,
    timeMode: TimeDisplayMode = TimeDisplayMode.REMAINING,
    onTimeModeClick: (() -> Unit)? = null,
    waveform: List<Float>? = null,
) {
    val colors = DesktopThemeColors.colors
    // A non-null seekFraction means a drag is in progress, and it takes priority over the player's
    // own progress.
    val fraction = seekFraction ?: playbackState.progressFraction
    // Example: a fraction of 0.25 on a 200000 ms track gives 50000 ms. With no drag,
    // guardedPositionMs is used instead, and both time labels read this value.
    val positionMs = seekFraction?.let { (it * playbackState.durationMs).roundToLong() }
        ?: playbackState.guardedPositionMs
    // A monospace family gives every digit the same width, so the labels keep their size as the
    // time changes.
    val timeLabelStyle = AppTypography.typography.timeLabel.copy(
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace,
    )
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.itemGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading time label also carries the report indicator, aligned to its center end.
        val reportedSongId by PlaybackStateTracker.instance.readonlyState
            .collectAsState()
        Box(
            modifier = Modifier.widthIn(min = ButtonSize),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = DisplayFormatter.instance.formatMillis(positionMs),
                color = colors.textPrimary,
                style = timeLabelStyle,
                maxLines = 1,
                softWrap = false,
                modifier = Modifier.widthIn(min = ButtonSize),
            )
            // The null check stops a missing report from matching a track whose id is also null.
            if (reportedSongId != null && reportedSongId == playbackState.currentTrack?.id) {
                // Aligned to the center end of the outer box, so the marker sits over the label's
                // trailing edge.
                Box(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Tooltip("Reported to your server") {
                        ScrubberThumb(colors)
                    }
                }
            }
        }
        // Interaction needs both player support and a positive duration. With zero duration, every
        // dragged fraction would map to 0 ms.
        Scrubber(
            progress = fraction,
            modifier = Modifier.weight(1f),
            interactive = playbackState.canSeek && playbackState.durationMs > 0,
            seekable = true,
            durationMs = playbackState.durationMs,
            onSeek = onSeek,
            onSeekEnd = onSeekFinished,
            waveform = waveform,
        )
        // Duration or remaining time, depending on timeMode.
        TrailingTimeLabel(
            mode = timeMode,
            text = timeMode.displayedTime(positionMs, playbackState.durationMs).let { (if (it < 0) "-" else "") + DisplayFormatter.formatMillis(abs(it)) },
            style = timeLabelStyle,
            color = colors.textPrimary,
            onToggle = onTimeModeClick ?: {},
            modifier = Modifier.widthIn(min = ButtonSize),
        )
    }
}
