/*
 * Shows a Material 3 AlertDialog asking the user to confirm, with title and body text above the
 * buttons. Cancel and an optional secondary button sit in the dismiss slot, and the confirm button
 * sits in the confirm slot. The dialog keeps no state of its own, so it shows for as long as the
 * caller composes it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.compositeOver
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton

/**
 * Asks before an action: [title] and [text] over Cancel and [confirmLabel]; a third button
 * ([secondaryLabel], [onSecondary]) when given. Dismissing runs [onDismiss] only.
 */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    val colors = DesktopThemeColors.colors
    // Composing elevated over canvasOpaque fills any transparency in elevated, so content behind
    // the dialog does not show through.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = AppTypography.titleMedium, color = colors.textPrimary) },
        text = { Text(text, style = AppTypography.bodyMedium, color = colors.textSecondary) },
        containerColor = colors.elevated.compositeOver(colors.canvasOpaque),
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small)) {
                // Cancel runs the same onDismiss as a dismiss request from outside the buttons.
                primaryButton("Cancel", onDismiss, primary = false)
                // Both the label and the handler are needed; if either is missing, no third button
                // appears.
                if (secondaryLabel != null && onSecondary != null) primaryButton(secondaryLabel, onSecondary, primary = false)
            }
        },
        confirmButton = { primaryButton(confirmLabel, onConfirm) },
    )
}
