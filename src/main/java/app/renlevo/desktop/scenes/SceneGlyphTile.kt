package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.DetailLevel
import app.renlevo.android.model.StreamingService
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.onPress

/**
 * Artwork stand-in for the scene grids: a glyph on the theme's `elevated`
 * colour inside a circle ([round]) or the shared [AppShapes] rounded square,
 * with an optional hover play button, a service badge and a caption below.
 */
@Composable
fun SceneGlyphTile(
    vector: ImageVector,
    title: String,
    round: Boolean,
    onClick: () -> Unit,
    /** Secondary caption line handed to the caption content; null = none. */
    secondaryText: String? = null,
    /**
     * Play button shown in the tile's bottom-end corner while the tile is
     * hovered. Null = tile shows no play affordance.
     */
    onPlay: (() -> Unit)? = null,
    /** Content description of the play button; defaults to "Play <title>". */
    playDescription: String? = null,
    // Cover art: when both [artworkUrl] and [artwork] are non-null, [artwork]
    // renders it; otherwise [vector] is shown.
    artworkUrl: String? = null,
    artwork: (@Composable (url: String, modifier: Modifier) -> Unit)? = null,
    // The service whose badge is drawn over the tile, or null (default) for none.
    service: StreamingService? = null,
    detailLevel: DetailLevel? = DetailLevel.CONCISE,
    album: app.renlevo.android.model.Album? = null,
) {
    val theme = DesktopThemeColors.colors
    val captionFonts = gridCaptionFonts()
    val (titleStyle, taglineStyle) = captionTextStyles(captionFonts)

    // Remembered so hover state survives recomposition. The same source feeds hoverable on the
    // whole Column, so hovering the caption also counts as hovering the tile.
    val interactionSource = remember { MutableInteractionSource() }
    // Drives both the border colour and whether the play button exists.
    val hovered by interactionSource.collectIsHoveredAsState()

    // Round = artist circle; rounded square = album or track tile.
    val ringShape = if (round) CircleShape else RoundedCornerShape(AppShapes.Shapes.radius)
    // Clip comes before background so the fill follows the circle or rounded square. The border
    // reuses the same shape, and only its colour changes with hover.
    val artworkTile = Modifier
        .fillMaxWidth()
        .aspectRatio(1f)
        .drawWithDefaultContent()
        .clip(ringShape)
        .background(theme.elevated)
        // Hairline ring that only shows while hovered.
        .border(1.dp, if (hovered) theme.hoverBorder else Color.Transparent, ringShape)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .hoverable(interactionSource)
            .onPress(onClick)
            .padding(bottom = Dimens.Spacing.gap),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
        horizontalAlignment =
            if (round) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        // The badge is the later child, so it draws on top of the artwork box.
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                modifier = artworkTile,
                contentAlignment = Alignment.Center,
            ) {
                // Both values are needed. A URL with no artwork lambda, or a lambda with no URL,
                // falls back to the glyph.
                if (artwork != null && artworkUrl != null) {
                    artwork(artworkUrl, Modifier.fillMaxSize())
                } else {
                    // Decorative only, with no content description; the title is given in the
                    // caption below.
                    Icon(
                        vector,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = theme.textTertiary,
                    )
                }
            }
            // The play button is composed only while hovered, so it is gone from the tree
            // otherwise, not just hidden.
            if (onPlay != null && hovered) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(Dimens.Spacing.gap)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(theme.accentSolid)
                        .onPress(onPlay),
                    contentAlignment = Alignment.Center,
                ) {
                    // Falls back to "Play <title>" when no playDescription is given.
                    Icon(
                        Icons.Filled.PlayArrow,
                        contentDescription = playDescription ?: "Play $title",
                        modifier = Modifier.size(16.dp),
                        tint = theme.onAccent,
                    )
                }
            }
            SourceBadgeOverlay(service, centered = round)
        }
        // Uses the same alignment rule as the Column, so captions centre under round tiles and
        // start-align under square ones.
        AlbumText(
            detailLevel = detailLevel,
            titleStyle = titleStyle, taglineStyle = taglineStyle,
            alignment = if (round) Alignment.CenterHorizontally else Alignment.Start,
            // An album's quality tier under its caption, as Settings' album grid badge shows it.
            reserveTierLine = album != null && LocalLosslessEnabled.current,
            fullTitle = {
                sceneGlyphTile(album, title, theme, detailLevel, round, titleStyle, secondaryText, taglineStyle)
                album?.let { AlbumTileQualityRow(it.id) }
            },
        )
    }
}
