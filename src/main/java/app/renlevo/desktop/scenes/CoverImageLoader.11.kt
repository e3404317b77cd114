package app.renlevo.desktop.scenes

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.songTitle

object CoverImageLoader {

    private val BarHeight = 52.dp
    private val ControlSpacing = 2.dp
    private val ArtworkPadding = 24.dp
    /**
     * Used as the title's line height in sp.
     */
    private val TextColorValue = 12.sp

    /**
     * A null value means no seek is pending.
     */
    private fun updateSeekProgress(seekProgress: MutableState<Float?>, value: Float?) {
        seekProgress.value = value
    }

    // Clears the pending seek value before handing the final position on.
    private fun finishSeek(onCommit: (Float) -> Unit, seekProgress: MutableState<Float?>, value: Float) {
        // Clearing first means nothing reads a stale pending value once the new position is
        // committed.
        seekProgress.value = null
        onCommit(value)
    }

    @Composable
    private fun PlaybackSeekBar(
        interactionSource: MutableInteractionSource,
        playbackState: DesktopPlaybackState,
        onSeek: (Float) -> Unit,
        colors: DesktopColors,
    ) {
        val progress = playbackState.progress
        // Seeking is disabled unless the state allows it and the duration is positive, so the bar
        // cannot seek when the duration is zero.
        Box(
            modifier =
                progressSemantics(
                    Modifier
                        .fillMaxSize()
                        .hoverable(interactionSource = interactionSource),
                    label = "Playback position",
                    value = progress,
                    onChange = if (playbackState.canSeek && playbackState.durationMs > 0L) onSeek else null,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The second fraction shows the buffered position relative to the duration, alongside
            // the playback progress.
            progressLine(
                progress = progress,
                fraction = DisplayFormatter.ratioOf(playbackState.bufferedPositionMs, playbackState.durationMs),
                active = playbackState.isBuffering || playbackState.isTranscoding,
            )
            // The label appears only while buffering or transcoding, and transcoding wins when
            // both are set.
            if (playbackState.isBuffering || playbackState.isTranscoding) {
                Text(
                    text = if (playbackState.isTranscoding) "Transcoding…" else "Buffering",
                    modifier = Modifier.align(Alignment.CenterEnd),
                    color = colors.textPrimary,
                    textAlign = TextAlign.End,
                    style =
                        AppTypography.statusLabel.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily.Monospace,
                        ),
                    maxLines = 1,
                )
            }
        }
    }

    @Composable
    private fun CompactTitle(
        track: Track?,
        colors: DesktopColors,
        onClick: (() -> Unit)? = null,
    ) {
        Text(
            text = songTitle(track?.title ?: "", colors.textPrimary, AppTypography.trackTitle.fontSize),
            modifier = if (onClick != null) Modifier.onPress(onClick) else Modifier,
            color = colors.textPrimary,
            style = AppTypography.trackTitle.copy(lineHeight = TextColorValue),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }

    @Composable
    private fun MoreActionsButton(colors: DesktopColors) {
        // The 24 dp box gives the 14 dp icon a larger, centred area.
        Box(
            modifier = Modifier.size(ArtworkPadding),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.MoreHoriz,
                contentDescription = "More Actions",
                modifier = Modifier.size(14.dp),
                tint = colors.textSecondary,
            )
        }
    }

}
