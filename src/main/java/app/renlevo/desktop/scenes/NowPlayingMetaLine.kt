package app.renlevo.desktop.scenes

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.ArtistLink
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.ListenerStats

private val MetaLineHeight = 10.sp

@Composable
internal fun MetaLine(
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
        onArtistClick = openArtist,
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
                    contentDescription = LastFmClient.describeCount(gp, stats.userPlaysSource),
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

// One line of metadata: text and extra text, separated by a dot when both are present.
// Each part is a clickable link when it has a click handler, plain text otherwise.
@Composable
private fun MetaLineContent(
    text: String,
    onClick: (() -> Unit)?,
    style: TextStyle,
    colors: DesktopColors,
    extra: String,
    onAlbumClick: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty text is skipped even when it has a click handler, so no empty link is drawn.
        if (text.isNotEmpty()) {
            if (onClick != null) {
                ArtistLink(text, style, colors.textPrimary, onClick = onClick)
            } else {
                Text(text, color = colors.textPrimary, maxLines = 1, style = style)
            }
        }
        // With an empty text the row shows only the extra text and no leading dot; an empty
        // extra likewise leaves no trailing dot.
        if (text.isNotEmpty() && extra.isNotEmpty()) {
            // The separator uses the muted colour, while both parts use the text colour whether
            // linked or not.
            Text("\u00b7", color = colors.textMuted, maxLines = 1, style = style)
        }
        if (extra.isNotEmpty()) {
            if (onAlbumClick != null) {
                ArtistLink(extra, style, colors.textPrimary, onClick = onAlbumClick)
            } else {
                Text(extra, color = colors.textPrimary, maxLines = 1, style = style)
            }
        }
    }
}
