package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.PlayerControls
import app.renlevo.android.model.RepeatMode2
import app.renlevo.android.model.SeekInterval
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.player.DesktopPlaybackState

internal object CoverImageLoader {

    private val barHeight = 144.dp
    private val ControlSpacing = 2.dp

    @Composable
    private fun Transport(
        playbackState: DesktopPlaybackState,
        onPlayPause: () -> Unit,
        onPrevious: () -> Unit,
        onNext: () -> Unit,
        onShuffle: () -> Unit,
        onRepeat: () -> Unit,
        automixActive: Boolean = false,
        onAutomix: (() -> Unit)? = null,
        automixLabel: String? = null,
        controls: Set<PlayerControls.PlaybackControl> = PlayerControls.playbackControls.toSet(),
        seekSeconds: Int = 15,
        onSeek: ((Int) -> Unit)? = null
    ) {
        val colors = DesktopThemeColors.getColors()
        // Both skip buttons share this interval, so their icons always match the same seekSeconds.
        val seekInterval = SeekInterval.fromSeconds(seekSeconds)
        Row(
            modifier = Modifier.Companion,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Companion.CenterVertically,
        ) {
            // Shuffle
            if (controls.contains(PlayerControls.PlaybackControl.SHUFFLE)) {
                // Icon and label follow shuffleMode, but the accent colour follows
                // isShuffleEnabled alone.
                pillIcon(
                    icon = SmartShuffleIcons.iconFor(playbackState.shuffleMode),
                    label = SmartShuffleIcons.label(playbackState.shuffleMode),
                    color = if (playbackState.isShuffleEnabled) colors.resolvedAccentSolid else colors.textSecondary,
                    onClick = onShuffle,
                    contentDescription = SmartShuffleIcons.contentDescription(playbackState.shuffleMode),
                )
            }

            // Skip buttons need both their control and a non-null onSeek. A null onSeek hides them
            // even when controls includes them.
            if (controls.contains(PlayerControls.PlaybackControl.SKIP_BACK) && onSeek != null) {
                // Replay10 is the fallback when JumpIcons has no icon for this interval, for
                // example at the default of 15 seconds.
                pillIcon(
                    icon = JumpIcons.iconFor(seekInterval, forward = false) ?: Icons.Filled.Replay10,
                    label = "Skip Back",
                    color = colors.textSecondary,
                    onClick = { invokeNegated(onSeek, seekSeconds) },
                    contentDescription = "Skip Back",
                )
            }

            // Previous
            pillIcon(Icons.Filled.FastRewind, "Previous Track", colors.textPrimary, onPrevious, elevation = ControlSpacing)

            // Previous, play/pause and next always show; controls only gates shuffle, the skip
            // buttons, repeat and automix.
            Tooltip(tooltip = if (playbackState.isPlaying) "Pause" else "Play") {
                TransportPlayPauseButton(colors, onPlayPause, playbackState)
            }

            // Next
            pillIcon(Icons.Filled.FastForward, "Next Track", colors.textPrimary, onNext, elevation = ControlSpacing)

            if (controls.contains(PlayerControls.PlaybackControl.SKIP_FORWARD) && onSeek != null) {
                pillIcon(
                    icon = JumpIcons.iconFor(seekInterval, forward = true) ?: Icons.Filled.Forward10,
                    label = "Skip Forward",
                    color = colors.textSecondary,
                    onClick = { invokeWithValue(onSeek, seekSeconds) },
                    contentDescription = "Skip Forward",
                )
            }

            // Repeat
            if (controls.contains(PlayerControls.PlaybackControl.REPEAT)) {
                pillIcon(
                    icon = if (playbackState.repeatMode == RepeatMode2.ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                    label = when (playbackState.repeatMode) {
                        // This when has no else branch, so a new RepeatMode2 value will not
                        // compile until it gets a label here.
                        RepeatMode2.ONE -> "Repeat, this song"
                        RepeatMode2.OFF -> "Repeat, off"
                        RepeatMode2.ALL -> "Repeat, all"
                    },
                    color = if (playbackState.repeatMode != RepeatMode2.OFF) colors.resolvedAccentSolid else colors.textSecondary,
                    onClick = onRepeat,
                    contentDescription = "Repeat",
                )
            }

            // takeIf on a nullable receiver gives null if onAutomix is null or AUTOMIX is not in
            // controls, so the button needs both.
            val autoMixAction = onAutomix.takeIf { controls.contains(PlayerControls.PlaybackControl.AUTOMIX) }
            if (autoMixAction != null) {
                AutoMixSourceMenuArea {
                    AutoMixButton(
                        enabled = automixActive,
                        label = automixLabel,
                        colors = colors,
                        onClick = autoMixAction
                    )
                }
            }
        }
    }

    @Composable
    private fun RadioStopButton(onStop: () -> Unit) {
        val colors = DesktopThemeColors.getColors()
        Tooltip(tooltip = "Stop") {
            // This call has two arguments, so it goes to another RadioStopButton overload rather
            // than back into this one.
            RadioStopButton(colors, onStop)
        }
    }

}
