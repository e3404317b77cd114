package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.primaryButton

// Two small private placeholder composables:
// one draws an icon centred inside a box, the other a centred icon, title, optional subtitle and optional action.
// Members used here, by signature:
//   DesktopThemeColors.getColors(): DesktopColors
//   DesktopColors.textPrimary: Color
//   DesktopColors.textSecondary: Color
//   DesktopColors.textTertiary: Color
//   Dimens.gap: Dp
//   Dimens.verticalPadding: Dp
//   AppTypography.body: TextStyle
//   AppTypography.caption: TextStyle
//   primaryButton(text: String, onClick: () -> Unit, enabled: Boolean)

@Composable
private fun ArtPlaceholder(icon: ImageVector, modifier: Modifier) {
    val colors = DesktopThemeColors.getColors()
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // The icon stays 40.dp whatever size the caller's modifier gives the box.
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = colors.textTertiary)
    }
}

/**
 * onAction is reachable only through the button, so it is never invoked when action is null.
 */
@Composable
private fun StateMessage(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    action: String?,
    onAction: () -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.verticalPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.gap),
    ) {
        // A null contentDescription marks the icon as decorative, so the title text carries the
        // message for accessibility services.
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = colors.textTertiary)
        Text(title, style = AppTypography.body, color = colors.textPrimary)
        // A null subtitle or action adds no child, and spacedBy only spaces children that exist,
        // so no empty gap is left.
        if (subtitle != null) {
            Text(subtitle, style = AppTypography.caption, color = colors.textSecondary)
        }
        if (action != null) {
            // The top padding adds to the column's spacedBy gap, so the button sits 2 × Dimens.gap
            // below the text above it, instead of a single gap.
            Box(Modifier.padding(top = Dimens.gap)) {
                primaryButton(action, onAction)
            }
        }
    }
}
