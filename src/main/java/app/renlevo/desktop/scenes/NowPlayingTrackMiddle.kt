package app.renlevo.desktop.scenes

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.StringResource
import app.renlevo.desktop.player.DesktopPlaybackState

@Composable
internal fun TrackMiddle(
    title: String,
    isPlaying: Boolean = false,
    showTime: Boolean = true,
    timeMode: TimeDisplayMode = TimeDisplayMode.REMAINING,
    onTimeClick: (() -> Unit)? = null,
    playback: DesktopPlaybackState,
    subtitle: String,
    onSeek: (Float) -> Unit,
    onPrevious: () -> Unit,
    onNext: (() -> Unit)? = null,
    onShuffle: (() -> Unit)? = null,
    onQuery: ((String) -> Unit)? = null,
    onRepeat: (() -> Unit)? = null,
    onLike: (() -> Unit)? = null,
    isLiked: Boolean = false,
    sleepTimerMillis: Long? = null,
    isSleepTimerActive: Boolean = false,
    onSleepTimer: (() -> Unit)? = null,
    info: StringResource? = null,
    showCover: Boolean = true,
    menuEntries: (() -> List<ContextMenuEntry>)? = null,
    content: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = DesktopThemeColors.getColors()
    // Shared with PlaybackSeekBar in the collapsed bar; its hover opens the scrubber.
    val barInteractionSource = remember { MutableInteractionSource() }
    val barHovered by barInteractionSource.collectIsHoveredAsState()
    val seekBarInteractionSource = remember { MutableInteractionSource() }
    val seekBarHovered by seekBarInteractionSource.collectIsHoveredAsState()
    var isExpanded by remember { mutableStateOf(false) }
    var isScrubbing by remember { mutableStateOf(false) }
    val scrubFraction = remember { mutableStateOf<Float?>(null) }

    // Hovering the bar's seek bar opens the expanded scrubber.
    LaunchedEffect(barHovered) {
        if (barHovered && !isExpanded) {
            isExpanded = true
            // Clearing this makes the collapse below wait until the pointer has entered the
            // expanded scrubber; otherwise a stale true would collapse it at once, since its hover
            // starts false.
            isScrubbing = false
        }
    }

    // Once the pointer has entered the expanded scrubber, leaving it collapses
    // the scrubber again unless a scrub position is still pending.
    LaunchedEffect(seekBarHovered, scrubFraction.value) {
        if (seekBarHovered) {
            isScrubbing = true
        } else if (isExpanded && isScrubbing && scrubFraction.value == null) {
            isExpanded = false
        }
    }

    // Window loses focus: reset the expanded and scrub state.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(windowFocused) {
        if (!windowFocused) {
            isExpanded = false
            isScrubbing = false
            // Must be cleared as well, or the pending fraction alone would keep the scrubber
            // visible.
            scrubFraction.value = null
        }
    }

    // Both layouts share one fixed height, so swapping them does not resize the bar.
    Box(modifier = modifier.height(barBandHeight())) {
        // A pending fraction keeps the scrubber shown even if isExpanded has turned false, so a
        // drag in progress is not torn down.
        if (isExpanded || scrubFraction.value != null) {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .hoverable(seekBarInteractionSource),
            ) {
                val fraction = scrubFraction.value
                val canSeek = playback.canSeek
                // No key is needed because it only writes into the remembered state holder.
                val onScrubChange = remember { { f: Float -> scrubFraction.value = f } }
                // Keyed on onSeek so a new callback from the caller replaces the remembered
                // lambda.
                val onScrubEnd =
                    remember(onSeek) {
                        { f: Float ->
                            onSeek(f)
                            // Cleared after seeking so the scrubber shows playback position again
                            // and may collapse.
                            scrubFraction.value = null
                        }
                    }
                expandedScrubber(
                    playback = playback,
                    fraction = fraction,
                    onScrubChange = onScrubChange,
                    onScrubEnd = onScrubEnd,
                    canSeek = canSeek,
                    timeMode = timeMode,
                    onTimeClick = onTimeClick,
                )
            }
        } else {
            nowPlayingBar(
                playback = playback,
                position = subtitle,
                qualityLabel = title,
                starred = isPlaying,
                showFlameMark = showTime,
                onSkipNext = onPrevious,
                onSkipPrevious = onNext,
                onToggleFavorite = onShuffle,
                onSeek = onQuery,
                onOpenNowPlaying = onRepeat,
                onAlbumClick = onLike,
                showBufferSeparately = isLiked,
                trackRating = sleepTimerMillis,
                trackRatingFavorite = isSleepTimerActive,
                onTrackRatingChange = onSleepTimer,
                replayGainBadge = info,
                showReplayGainPlays = showCover,
                menuEntries = menuEntries,
                trailingExtras = content,
            ) {
                PlaybackSeekBar(barInteractionSource, playback, onSeek, colors)
            }
        }
    }
}
