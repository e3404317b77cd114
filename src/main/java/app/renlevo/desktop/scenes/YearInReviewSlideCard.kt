/*
 * Draws a small chevron icon button and a 9:16 slide card. ChevronButton attaches its click
 * handler only while enabled, and greys its icon when disabled. SlideCard stacks two layers inside
 * one Box: an optional blurred copy of the slide, then padded foreground content. The later child
 * paints over the earlier one.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.onPress

/**
 * A zero radius makes the card's RoundedCornerShape clip give square corners. Raising it rounds
 * the corners of both the card and its backdrop.
 */
private val cornerRadius: Dp = 0.dp

@Composable
internal fun ChevronButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    // When disabled, no press modifier is chained, so presses never reach onClick. The background
    // is colors.focused in both states.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.medium))
            .background(colors.focused)
            .then(if (enabled) Modifier.onPress(onClick) else Modifier)
            .padding(horizontal = Dimens.Spacing.medium, vertical = 4.dp),
    ) {
        // The tint is the only visual sign of the disabled state: textTertiary when disabled,
        // textPrimary when enabled.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = if (enabled) colors.textPrimary else colors.textTertiary,
        )
    }
}

@Composable
internal fun SlideCard(
    brush: Brush,
    slideId: String? = null,
    slideContent: (@Composable (slideId: String, modifier: Modifier) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Height follows width at 9:16, so a card 270 dp wide is 480 dp tall. The clip comes before
    // the background, so the brush is cut to the shape.
    Box(
        modifier = Modifier
            .aspectRatio(9f / 16f)
            .drawWithDefaultContent()
            .clip(RoundedCornerShape(cornerRadius))
            .background(brush),
    ) {
        // Blurred, faded backdrop drawn behind the card content
        if (slideContent != null && slideId != null) {
            // This layer draws only when both slideId and slideContent are non-null. Otherwise
            // only the brush shows. It fills the card, blurred by 30 dp and drawn at 55% opacity.
            slideContent(
                slideId,
                Modifier
                    .fillMaxSize()
                    .blur(30.dp)
                    .alpha(0.55f),
            )
        }

        // Declared after the backdrop so it draws on top, inset from the card edges by the large
        // spacing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(Dimens.Spacing.large),
        ) {
            content()
        }
    }
}
