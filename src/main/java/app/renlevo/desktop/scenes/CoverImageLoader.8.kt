package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.getIsCompactLocal
import kotlin.ranges.coerceIn

/** Pieces of the now-playing bar. */
object CoverImageLoader {

    /** Default size of a [PillIcon]. */
    private val PillIconSize = 36.dp

    /** Icon button with hover tracking, wrapped in a tooltip that shows
     *  [tooltip], or [description] when none is given. */
    @Composable
    @Suppress("DEPRECATION")
    private fun PillIcon(
        vector: ImageVector,
        description: String,
        tint: Color,
        onClick: () -> Unit,
        tooltip: String? = null,
        height: Dp = PillIconSize
    ) {
        val colors = DesktopThemeColors.getColors()
        // Remembered so the same source survives recomposition; clickable below reports hover into
        // it, which drives the background.
        val interaction = remember { MutableInteractionSource() }
        val hovered by interaction.collectIsHoveredAsState()
        Tooltip(tooltip ?: description) {
            // The indication is null, so there is no press ripple and the hover background is the
            // only visual feedback.
            Box(
                modifier = Modifier
                    .size(height)
                    .clip(CircleShape)
                    .background(if (hovered) colors.mutedText else Color.Transparent)
                    .clickable(interactionSource = interaction, indication = null, onClick = onClick),
                contentAlignment = Alignment.Center
            ) {
                // The accessibility label stays [description] even when a separate [tooltip] is
                // shown.
                Icon(vector, contentDescription = description, tint = tint)
            }
        }
    }

    /** Small vertical separator in the bar. */
    @Composable
    private fun BarDivider() {
        val colors = DesktopThemeColors.getColors()
        Box(modifier = Modifier.width(1.dp).height(28.dp).background(colors.mutedText))
    }

    /** Thin progress line: [elapsedFrac] is the played fraction, [bufferedFrac]
     *  the buffered fraction (a fainter band behind the played portion, drawn only
     *  when ahead of it). [showBuffering] overlays a buffering band on the line. */
    @Composable
    private fun ProgressLine(
        elapsedFrac: Float,
        bufferedFrac: Float,
        showBuffering: Boolean = false
    ) {
        val colors = DesktopThemeColors.getColors()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .clip(CircleShape)
                .background(colors.mutedText)
        ) {
            // Drawn before the played band so the played band covers it; when buffered is not
            // ahead of elapsed it would be fully hidden anyway, so it is skipped.
            if (bufferedFrac > elapsedFrac) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(bufferedFrac.coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .background(colors.primaryText.copy(alpha = 0.22f))
                )
            }
            // Fractions are clamped to 0..1, so 1.3 fills the whole line and -0.1 draws nothing.
            Box(
                modifier = Modifier
                    .fillMaxWidth(elapsedFrac.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .background(colors.primaryText.copy(alpha = 0.45f))
            )
            // Last child of the Box, so the buffering band sits above both the buffered and played
            // bands.
            if (showBuffering) {
                BufferingBand(colors.primaryText, getIsCompactLocal().current)
            }
        }
    }
}
