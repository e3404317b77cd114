package app.renlevo.desktop.scenes

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.ListenerStats

private val MetaLineHeight = 10.sp

@Composable
private fun MetaLine(
    track: Track?,
    onClick: () -> Unit,
    onOpenArtist: ((String) -> Unit)?,
    onOpenAlbum: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DesktopThemeColors.colors
    // A null track or null field gives an empty string, so the content always receives text.
    val artist = track?.artist?.trim().orEmpty()
    val album = track?.album?.trim().orEmpty()
    val style = AppTypography.body.copy(lineHeight = MetaLineHeight)
    // The artist menu is only offered when there is a handler for it.
    val menuTrack = if (onOpenArtist != null) track else null
    // Remembered per handler so the lambda stays the same across recompositions. With a null
    // handler it does nothing.
    val openArtist: (String) -> Unit = remember(onOpenArtist) { { name -> onOpenArtist?.invoke(name) } }
    NowPlayingArtistMenuArea(
        track = menuTrack,
        onOpenArtist = openArtist,
        modifier = modifier,
    ) {
        MetaLineContent(
            text = artist,
            onClick = onClick,
            style = style,
            colors = colors,
            extra = album,
            onAlbumClick = onOpenAlbum,
        )
    }
}

/** Clips to bounds and, unless [clipOnly] is set, scrolls the content as a marquee. */
fun Modifier.clipOrMarquee(clipOnly: Boolean): Modifier =
    if (clipOnly) clipToBounds()
    else clipToBounds().basicMarquee(iterations = Int.MAX_VALUE)

/**
 * Shows the listener count and, when known, the user's play count. While the play count is
 * pending and [showPendingPlays] is set, an invisible placeholder keeps the row's width.
 */
@Composable
fun ListenerChip(stats: ListenerStats, showPendingPlays: Boolean = false) {
    val g = stats.count
    val gp = stats.userPlays
    // The row is shown when the play count is known, or when it is pending and the caller asked
    // for a placeholder. Otherwise only the listener chip appears, and nothing is drawn when the
    // listener count is also null.
    if (gp != null || (showPendingPlays && stats.userPlaysPending)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The listener count can be null even while the play chip or its placeholder is shown.
            if (g != null) {
                BadgeChip(
                    icon = Icons.Filled.Headphones,
                    label = DisplayFormatter.format(g, stats.source),
                )
            }
            if (gp != null) {
                BadgeChip(
                    icon = Icons.Filled.PlayArrow,
                    label = LastFmClient.formatCount(gp),
                    description = LastFmClient.describeCount(gp, stats.userPlaysSource),
                )
            } else {
                // Alpha 0 hides this sample chip and clearAndSetSemantics keeps it out of
                // accessibility. It still takes up a count label's width, so the row does not
                // shift when the play count arrives.
                Box(
                    modifier = Modifier.alpha(0f).clearAndSetSemantics {},
                    contentAlignment = Alignment.TopStart,
                ) {
                    BadgeChip(
                        icon = Icons.Filled.PlayArrow,
                        label = LastFmClient.formatCount(99L),
                    )
                }
            }
        }
    } else if (g != null) {
        BadgeChip(
            icon = Icons.Filled.Headphones,
            label = DisplayFormatter.format(g, stats.source),
        )
    }
}
