/*
 * Shows a modal alert dialog with a title, a message and a single confirm button, all styled from
 * the desktop theme colors and typography.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.compositeOver
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.primaryButton

/** A message with one button, [confirmLabel]; dismissing runs [onDismiss]. */
@Composable
fun InfoDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    // The container is colors.elevated blended over colors.canvasOpaque with compositeOver. A
    // dismiss request calls onDismiss, not onConfirm, so callers that need both to close the
    // dialog must do so in each.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = AppTypography.titleMedium, color = colors.textPrimary) },
        text = { Text(message, style = AppTypography.bodyMedium, color = colors.textSecondary) },
        containerColor = colors.elevated.compositeOver(colors.canvasOpaque),
        confirmButton = { primaryButton(confirmLabel, onConfirm) },
    )
}
