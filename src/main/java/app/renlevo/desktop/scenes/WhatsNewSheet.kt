/*
 * Shows an AlertDialog whose body is built row by row from one local row lambda. Linked cards come
 * first, then plain highlights. The body is capped at 460 dp high and scrolls beyond that.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.tileClickable

/**
 * What's New: [FeatureHighlights]' cards and short entries; a card with a link opens it in the
 * browser. Shown from Settings, About, and once after an update (VersionCheckEffect).
 */
@Composable
fun WhatsNewSheet(onClose: () -> Unit) {
    val colors = DesktopThemeColors.colors
    // A null url leaves the row unclickable and without a link line. Any other url makes the text
    // column open that address.
    val row: @Composable (androidx.compose.ui.graphics.vector.ImageVector, String, String, String?) -> Unit = { icon, title, detail, url ->
        Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(Dimens.medium)) {
            Icon(icon, null, tint = colors.accentSolid, modifier = Modifier.size(22.dp))
            // Only the text column takes the click, not the icon. runCatching swallows the errors
            // thrown by a malformed URI or a platform without desktop browsing, so a bad link does
            // nothing.
            Column(if (url != null) Modifier.tileClickable { runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(url)) } } else Modifier) {
                Text(title, color = colors.textPrimary, style = AppTypography.body)
                Text(detail, color = colors.textSecondary, style = AppTypography.bodySmall)
                // The address is shown under the detail in the accent colour, which marks the row
                // as a link.
                url?.let { Text(it, color = colors.accentSolid, style = AppTypography.bodySmall) }
            }
        }
    }
    // The dialog has no visibility state of its own. Both dismissing it and pressing Done only
    // call onClose, and the caller must stop composing this sheet.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("What's New in RenleVo 1.0.95", color = colors.textPrimary) },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                for (card in FeatureHighlights.linkedFeatures) row(card.icon, card.title, card.detail, card.url)
                // Highlights pass a null url, so they never open anything.
                for (item in FeatureHighlights.highlights) row(item.icon, item.title, item.detail, null)
            }
        },
        containerColor = colors.canvasOpaque,
        confirmButton = { primaryButton("Done", onClose) },
    )
}
