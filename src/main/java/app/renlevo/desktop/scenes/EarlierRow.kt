/*
 * Renders one dimmed track row with a cover slot filled by the caller, a one-line title and an
 * optional artist line. Hovering tints the row background, and a double tap calls onClick. The
 * caller decides what the cover slot draws and what a click does.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.songTitle

private val defaultRowPadding = Dimens.spacing.rowPadding()
/**
 * Fixed edge length of the square cover slot passed to coverContent.
 */
private val coverSize = 36.dp

@Composable
internal fun EarlierRow(
    padding: Dp,
    track: Track,
    coverContent: @Composable (String?, Modifier) -> Unit,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    // The remembered source survives recomposition, so the hover state collected from it persists
    // between frames.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    // Modifier order matters. Clip comes before background, so the hover tint has rounded corners.
    // Alpha 0.6 follows the background, so the tint is dimmed with the content. Padding comes
    // last, so the tint and tap area cover the padding too. pointerInput is keyed on onClick, so a
    // new lambda restarts the gesture detector.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.shapes.medium()))
            .background(if (isHovered) colors.focused else Color.Transparent)
            .hoverable(interactionSource)
            .alpha(0.6f)
            .semantics(true) { playNowSemantics(onClick, this) }
            .pointerInput(onClick) {
                // Double-tapping the row triggers onClick.
                detectTapGestures(onDoubleTap = { onClick() })
            }
            .padding(horizontal = padding, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.itemGap()),
    ) {
        // The caller gets the coverArtId, which may be null, and a modifier already sized, clipped
        // and backed. The slot only looks right if the caller applies that modifier.
        coverContent(
            track.coverArtId,
            Modifier
                .size(coverSize)
                .drawWithDefaultContent()
                .clip(RoundedCornerShape(AppShapes.shapes.medium()))
                .background(colors.inputBackground),
        )

        // Weight 1 gives the text column the width left after the cover and gap, which lets long
        // text ellipsize instead of overflowing.
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = songTitle(track.title, colors.textPrimary, AppTypography.typography.body().fontSize),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.typography.body(),
                color = colors.textPrimary,
            )
            // When the artist is null, no second line is drawn and the title stands alone.
            track.artist?.let { artist ->
                Text(
                    text = artist,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.typography.caption(),
                    color = colors.textSecondary,
                )
            }
        }
    }
}
