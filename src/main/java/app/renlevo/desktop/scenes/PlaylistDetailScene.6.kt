package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/**
 * Capsule-shaped icon button. It reacts to clicks and uses [color] only when [active].
 */
@Composable
private fun IconCapsuleButton(
    icon             : ImageVector,
    contentDescription: String,
    color            : Color,
    active           : Boolean,
    onClick          : () -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    // Clip comes before background so the fill follows the capsule outline. The press handler is
    // added before padding, so the whole capsule, padding included, takes presses. When inactive
    // no handler is added, so presses do nothing.
    Box(modifier = Modifier
        .height(36.dp)
        .clip(RoundedCornerShape(AppShapes.Shapes.capsule))
        .background(colors.focused)
        .then(
            if (active) Modifier.onPress(onClick)
            else Modifier,
        )
        .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // An inactive icon always uses the tertiary text colour, whatever color is passed. The
        // background is the same in both states.
        Icon(
            imageVector        = icon,
            contentDescription = contentDescription,
            modifier           = Modifier.size(18.dp),
            tint               = if (active) color else colors.textTertiary,
        )
    }
}

/** Small text chip. */
@Composable
private fun Chip(text: String) {
    val colors = DesktopThemeColors.getColors()
    // Clipping before the background rounds the fill. The chip has no fixed size and wraps the
    // text plus its padding.
    Box(modifier = Modifier
        .clip(RoundedCornerShape(AppShapes.Shapes.chip))
        .background(colors.focused)
        .padding(horizontal = Dimens.Spacing.small, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text  = text,
            color = colors.textSecondary,
            style = AppTypography.Typography.label,
        )
    }
}

/** Centred loading spinner. */
@Composable
private fun CenteredLoader() {
    val colors = DesktopThemeColors.getColors()
    // Takes all the space the parent offers, so the 28.dp spinner sits in its centre.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color    = colors.resolvedAccentSolid,
        )
    }
}
