/*
 * Builds the desktop now-playing bar as one horizontal row: radio items get a single stop button,
 * other items get a transport cluster, and a star rating and a cast icon follow in both cases.
 * NowPlayingBar receives all playback state and callbacks from its caller and passes the relevant
 * ones to its children rather than holding playback state itself. Transport turns the seek step
 * into signed seek requests, switches the play/pause icon on the playback state, and colors the
 * AutoMix pill by whether it is enabled.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.OutputDevice
import app.renlevo.desktop.onPress
import app.renlevo.desktop.player.DesktopPlaybackState

@Composable
fun NowPlayingBar(
    player: DesktopPlaybackState,
    title: String,
    volume: Float,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    onToggleMute: () -> Unit,
    onStop: () -> Unit,
    onSeek: (Float) -> Unit,
    onShuffle: () -> Unit,
    onRepeat: () -> Unit,
    onRadio: () -> Unit,
    autoMixEnabled: Boolean,
    onToggleAutoMix: () -> Unit,
    autoMixSource: String?,
    hiddenControls: Set<*>,
    seekStep: Int,
    onSeekBy: (Int) -> Unit,
    subtitle: String,
    isRadio: Boolean,
    canRate: Boolean,
    timeDisplayMode: TimeDisplayMode,
    onToggleTimeDisplay: () -> Unit,
    outputDevice: OutputDevice,
    lyricsOpen: Boolean,
    queueOpen: Boolean,
    sleepTimerEndsAt: Long?,
    sleepTimerActive: Boolean,
    onSleepTimer: () -> Unit,
    panelTab: PanelTab,
    sourceLabel: String,
    formatLabel: String,
    onOpenLyrics: () -> Unit,
    onOpenQueue: () -> Unit,
    onOpenDetails: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    rating: Int,
    onRate: (Int) -> Unit,
    ratingLocked: Boolean,
    onClearRating: () -> Unit,
    onOpenOutputs: () -> Unit,
    onSelectTab: (Int) -> Unit,
    onMore: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The current density converts the measured pixel width into dp.
    val density = LocalDensity.current
    // Remembered across recompositions, it starts at 0.dp until the first layout pass reports a
    // size, and each later size change overwrites it.
    var barWidthDp by remember { mutableStateOf(0.dp) }

    // onSizeChanged reports the width in pixels, so 800 px at density 2.0 is stored as 400.dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .onSizeChanged { barWidthDp = with(density) { it.width.toDp() } },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Radio playback shows only a stop button in place of the transport, so seeking,
        // play/pause and the AutoMix pill are absent while isRadio is true.
        if (isRadio) {
            RadioStopButton(onStop)
        } else {
            Transport(
                player,
                onShuffle,
                onPrevious,
                onPlayPause,
                onNext,
                onRepeat,
                autoMixEnabled,
                onToggleAutoMix,
                autoMixSource,
                hiddenControls,
                seekStep,
                onSeekBy
            )
        }

        // Ratings can only be changed when allowed; otherwise the stars are shown read-only
        BarRating(rating, if (canRate) onRate else null, ratingLocked, onClearRating)

        // The press handler is picked during composition: "bar/radio" is passed to
        // CastPicker.openPicker for radio and "bar" otherwise, along with onOpenOutputs, so a
        // change in isRadio takes effect on the next recomposition.
        Icon(
            Icons.Filled.Cast,
            null,
            Modifier.size(17.dp).onPress(
                if (isRadio) {
                    { CastPicker.openPicker("bar/radio", onOpenOutputs) }
                } else {
                    { CastPicker.openPicker("bar", onOpenOutputs) }
                }
            )
        )
    }
}

/**
 * Lays out rewind, play/pause, fast-forward and the AutoMix pill in a vertically centered row,
 * reading its colors from the current theme.
 */
@Composable
fun Transport(
    player: DesktopPlaybackState,
    onShuffle: () -> Unit,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onRepeat: () -> Unit,
    autoMixEnabled: Boolean,
    onToggleAutoMix: () -> Unit,
    autoMixSource: String?,
    hiddenControls: Set<*>,
    seekStep: Int,
    onSeekBy: (Int) -> Unit
) {
    val colors = DesktopThemeColors.current

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Rewind negates the step, so a seekStep of 10 calls onSeekBy(-10); fast-forward sends the
        // same magnitude with a positive sign.
        Icon(Icons.Filled.FastRewind, null, Modifier.size(17.dp).onPress { onSeekBy(-seekStep) })

        // The clip comes before the background so the accent fill is drawn as a 30.dp circle, and
        // the whole circle responds to a press with onPlayPause.
        Box(
            Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(colors.accentSolid)
                .onPress(onPlayPause),
            contentAlignment = Alignment.Center
        ) {
            // Both the icon and its content description follow player.isPlaying, showing Pause
            // while playing and Play otherwise, so the label names the action a press would take.
            Icon(
                if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (player.isPlaying) "Pause" else "Play",
                Modifier.size(17.dp),
                tint = colors.onAccent
            )
        }

        Icon(Icons.Filled.FastForward, null, Modifier.size(17.dp).onPress { onSeekBy(seekStep) })

        // The tooltip names the AutoMix source when one is known
        val autoMixTooltip = autoMixSource?.let {
            "AutoMix \u00b7 " + it + ": keep playing " + it + "-powered similar tracks when the queue ends"
        } ?: "AutoMix: keep playing similar tracks when the queue ends"
        // The label and tint both track autoMixEnabled: the accent color when on and the secondary
        // text color when off, with the tooltip built just above.
        pillIcon(
            Icons.Filled.AllInclusive,
            if (autoMixEnabled) "AutoMix, on" else "AutoMix, off",
            if (autoMixEnabled) colors.accent else colors.textSecondary,
            onToggleAutoMix,
            autoMixTooltip
        )
    }
}
