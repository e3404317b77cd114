/*
 * Draws the rows of the search results list: track results reuse the shared TrackRow, and other
 * results get a generic row with an icon, a title and an optional subtitle. SearchTrackRow only
 * fills in search-specific defaults before handing everything to TrackRow, so selection and
 * playback come from there. SearchResultRow keeps its own hover state, which drives both the row's
 * background and the play button's opacity, and attaches press handling only for the callbacks
 * that are supplied.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/**
 * Always asks TrackRow for the compact layout and passes false as its third positional argument;
 * when no artwork renderer is given, SearchSceneFixedContent.musicNoteIcon is used in its place.
 */
@Composable
internal fun SearchTrackRow(
    track: Track,
    index: Int,
    onClick: () -> Unit,
    artwork: (@Composable (String, Modifier) -> Unit)?,
    selected: Boolean = false,
    contextTracks: List<Track> = emptyList(),
    onSelectionMode: ((SelectionMode) -> Unit)? = null,
) {
    // The surrounding tracks are only handed on when there is more than one.
    val queue = if (contextTracks.size > 1) contextTracks else null
    TrackRow(
        track,
        index,
        false,
        onClick,
        artwork ?: SearchSceneFixedContent.musicNoteIcon,
        selected = selected,
        compact = true,
        queue = queue,
        onSelectionMode = onSelectionMode,
    )
}

/**
 * Generic result row: a null onClick leaves the row with no press handling, though it still
 * highlights on hover, and a null onPlay leaves out the play button altogether.
 */
@Composable
internal fun SearchResultRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    onClick: (() -> Unit)?,
    onPlay: (() -> Unit)? = null,
) {
    val colors = DesktopThemeColors.colors
    // Tracks whether the pointer is over the row so the background lights up.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Order matters: clipping before the background rounds the hover fill to mediumRadius, and
    // padding comes last so hover and press cover the whole padded row.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(AppShapes.mediumRadius))
        .background(if (hovered) colors.elevated else Color.Transparent)
        .hoverable(interactionSource = interaction)
        .let { base -> if (onClick != null) base.onPress(onClick) else base }
        .padding(
            horizontal = Dimens.Spacing.horizontalPadding,
            vertical = 6.dp,
        )
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            icon,
            contentDescription = null,
            tint = colors.textTertiary,
            modifier = Modifier.width(28.dp).size(18.dp),
        )
        // A weight of 1 gives the text column all the width left after the leading icon, which
        // pushes the play button to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is held to one line with an ellipsis, while the subtitle below sets no
            // line limit of its own.
            Text(
                text = title,
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.titleStyle,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = colors.textTertiary,
                    style = AppTypography.subtitleStyle,
                )
            }
        }
        // The play icon gets its own onPress handler, separate from the row's onClick.
        if (onPlay != null) {
            // Inline play button; hover lifts it to full opacity.
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "Play $title",
                tint = colors.resolvedAccentSolid,
                modifier = Modifier
                    .size(20.dp)
                    .alpha(if (hovered) 1f else 0.55f)
                    .onPress(onPlay),
            )
        }
    }
}
