/*
 * Draws a single-line text button. Its corner shape, fill, text color, border, padding and press
 * handling are chosen from the variant and the enabled flag.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

@Composable
fun RenleVoButton(text: String, variant: ButtonVariant, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    val colors = DesktopThemeColors.getColors()
    val shape = RoundedCornerShape(when (variant) { ButtonVariant.PRIMARY -> AppShapes.Shapes.primaryButtonCorner(); else -> AppShapes.Shapes.buttonCorner() })
    // The when takes its first match, so a disabled button gets the focused fill whatever its
    // variant. Any variant besides PRIMARY and SECONDARY, such as DESTRUCTIVE, gets a transparent
    // fill.
    val containerColor = when { !enabled -> colors.focused; variant == ButtonVariant.PRIMARY -> colors.accentSolid; variant == ButtonVariant.SECONDARY -> colors.focused; else -> Color.Transparent }
    // Text follows the same order: a disabled button gets tertiary text, and any variant besides
    // PRIMARY and SECONDARY falls to the destructive color.
    val contentColor = when { !enabled -> colors.textTertiary; variant == ButtonVariant.PRIMARY -> colors.onAccent; variant == ButtonVariant.SECONDARY -> colors.textPrimary; else -> colors.destructive }
    // The outline ignores enabled, so a disabled DESTRUCTIVE button keeps its border. The outline
    // uses the same shape as the clip, so it follows the rounded corners.
    val borderModifier = if (variant == ButtonVariant.DESTRUCTIVE) Modifier.border(1.dp, colors.destructive, shape) else Modifier

    // Clipping comes before the background so the fill is rounded. The press handler is added only
    // when enabled and sits before padding, so the whole padded area responds.
    Box(modifier = modifier
        .clip(shape)
        .background(containerColor)
        .then(borderModifier)
        .then(if (enabled) Modifier.onPress(onClick) else Modifier)
        .padding(horizontal = if (variant == ButtonVariant.PRIMARY) Dimens.Spacing.primaryButtonPadding() else Dimens.Spacing.buttonPadding(), vertical = if (variant == ButtonVariant.PRIMARY) 10.dp else 6.dp),
        contentAlignment = Alignment.Center) {
        // No wrapping and one line keep the label from growing the button vertically.
        Text(text, color = contentColor, softWrap = false, maxLines = 1, style = AppTypography.Typography.buttonLabel())
    }
}
