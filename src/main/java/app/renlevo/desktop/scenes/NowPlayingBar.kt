/*
 * Composable that draws a one-row playback bar from a DesktopPlaybackState and a set of optional
 * callbacks. The row holds a leading element built from the position text, a weighted middle
 * column and an optional trailing slot. The middle column stacks a title area over a metadata row
 * with quality, ReplayGain, rating and menu items. Below these sits a fixed-height box with either
 * caller-supplied content or a progress display. A null callback or slot leaves its part out, or
 * makes the matching element non-clickable.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.ReplayGainBadge
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.TooltipConditional
import app.renlevo.desktop.player.DesktopPlaybackState

@Composable
internal fun nowPlayingBar(
    playback: DesktopPlaybackState,
    position: String,
    qualityLabel: String?,
    starred: Boolean = false,
    showFlameMark: Boolean = true,
    onSkipNext: () -> Unit,
    onSkipPrevious: (() -> Unit)? = null,
    onToggleFavorite: (() -> Unit)? = null,
    onSeek: ((String) -> Unit)? = null,
    onOpenNowPlaying: (() -> Unit)? = null,
    onAlbumClick: (() -> Unit)? = null,
    showBufferSeparately: Boolean = false,
    trackRating: Long? = null,
    trackRatingFavorite: Boolean = false,
    onTrackRatingChange: (() -> Unit)? = null,
    replayGainBadge: ReplayGainBadge? = null,
    showReplayGainPlays: Boolean = true,
    menuEntries: (() -> List<MenuEntry>)? = null,
    trailingExtras: (@Composable () -> Unit)? = null,
    leadingExtras: (@Composable () -> Unit)? = null,
) {
    val colors = DesktopThemeColors.colors
    val track = playback.currentTrack
    // Falls back to onSkipNext when onSkipPrevious is null, so the leading element always gets a
    // non-null callback.
    val clickAlbum = onSkipPrevious ?: onSkipNext

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.MD),
        verticalAlignment = Alignment.CenterVertically
    ) {
        a(position, clickAlbum)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                TooltipConditional(
                    text = "Go to What's Playing",
                    isClickable = onAlbumClick != null
                ) {
                    a(
                        track = track,
                        colors = colors,
                        onOpenNowPlaying = onAlbumClick
                    )
                }

                Spacer(modifier = Modifier.height(2.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    a(
                        track = track,
                        onArtistClick = onToggleFavorite,
                        onAlbumClick = onSeek,
                        onPlaylistClick = onOpenNowPlaying,
                        modifier = Modifier.weight(1f)
                    )
                    // A quality badge is built only when showFlameMark is true and a current track
                    // exists. A non-null qualityLabel replaces the badge's own label and also sets
                    // isLowerQualityLocalFile. The inner showFlameMark argument takes starred, not
                    // this function's showFlameMark.
                    val lossless = (if (showFlameMark) track else null)
                        ?.let { QualityBadgeInfo.create(it, localFlameConfig.current.settings) }
                    lossless?.let { badge ->
                        a(
                            text = qualityLabel ?: badge.label,
                            isLossless = badge.isLossless,
                            isLowerQualityLocalFile = qualityLabel != null,
                            showFlameMark = starred
                        )
                    }
                    // A badge is kept only if userPlays is non-null or userPlaysPending is true.
                    // Its count is cleared when plays are hidden, so a badge with neither field
                    // set resolves to null.
                    val resolvedReplayGain = replayGainBadge?.let {
                        if (it.userPlays != null || it.userPlaysPending) {
                            it.copy(count = if (showReplayGainPlays) it.count else null)
                        } else {
                            null
                        }
                    }
                    when {
                        // Branches are tried in order and only the first match is drawn. For
                        // example, with showReplayGainPlays false and userPlays 5, the first
                        // branch fails, the resolved copy with a null count is drawn, and no
                        // spacer is added. With plays hidden and no resolved badge, nothing is
                        // drawn.
                        replayGainBadge != null && showReplayGainPlays && replayGainBadge.count != null -> {
                            a(replayGainBadge, compactNumber = true)
                        }
                        resolvedReplayGain != null -> {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Reaching this branch with plays shown means the original count
                                // was null, so a spacer is drawn before the badge.
                                if (showReplayGainPlays) {
                                    Spacer(modifier = Modifier.width(SmallSpacing))
                                }
                                a(resolvedReplayGain, compactNumber = true)
                            }
                        }
                        showReplayGainPlays -> Spacer(modifier = Modifier.width(SmallSpacing))
                    }
                    // The rating control needs both the flag and a change callback, and otherwise
                    // is left out.
                    if (showBufferSeparately && onTrackRatingChange != null) {
                        a(
                            rating = trackRating,
                            onRatingChange = onTrackRatingChange,
                            isFavorite = trackRatingFavorite,
                        )
                    }
                    // The menu-entry lambda is passed on as is and is not invoked here.
                    if (menuEntries != null) {
                        Tooltip("More") {
                            a(
                                menuEntries = menuEntries,
                                colors = colors
                            )
                        }
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(BarHeight3),
                contentAlignment = Alignment.Center
            ) {
                // leadingExtras replaces the progress display entirely. Without it, the buffered
                // fraction is bufferedPositionMs over durationMs, computed by ratioOf.
                leadingExtras?.invoke() ?: a(
                    progress = playback.progress,
                    bufferedFraction = DisplayFormatter.instance.ratioOf(
                        part = playback.bufferedPositionMs,
                        whole = playback.durationMs
                    )
                )
            }
        }
        // Optional content placed after the weighted column, at the end of the row.
        trailingExtras?.invoke()
    }
}
