/*
 * Draws two small Compose status pieces: a fixed-size progress spinner and a one-line warning row
 * with a Retry label. Both fetch colours from DesktopThemeColors.getColors() each time they
 * compose. The row shows fixed wording, uses the caller's message only for the icon's content
 * description, and hands Retry presses back through onRetry.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

// Loading spinner, the centred loader that wraps it,
// and the warning row shown when a stats period fails to refresh.

@Composable
internal fun Spinner() {
    // No progress value is passed, so the spinner is indeterminate and keeps turning while it
    // stays composed.
    CircularProgressIndicator(
        modifier = Modifier.size(24.dp),
        color = DesktopThemeColors.getColors().accentSolid,
        strokeWidth = 2.dp,
    )
}

/**
 * Screen readers get message through the icon; sighted users always see the same sentence below,
 * whatever the caller passes.
 */
@Composable
internal fun StalePeriodWarning(message: String, onRetry: () -> Unit) {
    val colors = DesktopThemeColors.getColors()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tint is a fixed colour literal, so unlike the text colours it does not follow the
        // theme.
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = message,
            modifier = Modifier.size(14.dp),
            tint = Color(0xFFE0B000),
        )
        Text(
            text = "Could not refresh this period. Showing the last loaded stats.",
            color = colors.textSecondary,
            style = AppTypography.Typography.bodyMedium,
        )
        // onPress sits on this Box, so only the Retry label, not the whole row, triggers onRetry.
        Box(modifier = Modifier.onPress(onRetry)) {
            // This uses resolvedAccentSolid, while Spinner uses accentSolid.
            Text(
                text = "Retry",
                color = colors.resolvedAccentSolid,
                style = AppTypography.Typography.bodyMedium,
            )
        }
    }
}
