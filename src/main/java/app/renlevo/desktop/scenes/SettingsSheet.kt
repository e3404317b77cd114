/*
 * Shows a caller's settings content in a Material 3 AlertDialog drawn in the theme's colours. The
 * content sits in a column that stops growing at 520dp and scrolls past that. Both Done and a
 * click outside call the same onDismiss.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.primaryButton

/** A sheet over Settings: [title], the scrolling [content], and Done, which [onDismiss]es it as a click outside does. */
@Composable
fun SettingsSheet(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val colors = DesktopThemeColors.colors
    // The dialog keeps no open or closed state, so the caller must stop composing it from inside
    // onDismiss to close it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = colors.textPrimary) },
        text = { Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) { content() } },
        containerColor = colors.canvasOpaque,
        confirmButton = { primaryButton("Done", onDismiss) },
    )
}
