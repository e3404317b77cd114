package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Eject
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.getAccentColor
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.AutoSyncReport

// Label on the left, single-line value on the right.
@Composable
private fun DeviceInfoRow(label: String, value: String) {
    val c = DesktopThemeColors.getColors()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = c.textSecondary, style = AppTypography.typography.body())
        // The weighted spacer pushes the value to the right edge of the row.
        Spacer(Modifier.weight(1f))
        Text(text = value, color = c.textPrimary, style = AppTypography.typography.body(), maxLines = 1)
    }
}

// ── rockbox auto-sync status card ──────────────────────────────────────────

/**
 * Status row for an auto-sync report. Shows an "Eject" action unless the
 * report carries a skip message; the close X calls [onDismiss].
 */
@Composable
private fun RockboxAutoSyncCard(
    sync: AutoSyncReport,
    onEject: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = DesktopThemeColors.getColors()
    // Any skip message puts the card in the skip state, whatever the failed count or cancel flag
    // say.
    val isSkipState = sync.skipMessage != null
    // Order matters: the skip state wins over the warning colour, so a skipped report with
    // failures still uses the skip colour.
    val accent = when {
        isSkipState -> Color(0xFFFB9C2A)
        // Any failure, cancellation or incomplete scope alone is enough to switch away from the
        // normal accent.
        sync.failed > 0 || sync.isCancelled || sync.isScopeIncomplete -> Color(0xFFFF9500)
        else -> getAccentColor()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.shapes.large()))
            .background(accent.copy(alpha = 0.12f))
            .padding(horizontal = Dimens.spacing.horizontal(), vertical = Dimens.spacing.small()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.small()),
    ) {
        Icon(
            imageVector = if (isSkipState) Icons.Filled.Eject else Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accent,
        )
        // The weight lets the text column take the leftover width, keeping Eject and the close
        // icon at the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = if (isSkipState) "Auto-sync" else sync.statusText,
                color = c.textPrimary,
                style = AppTypography.typography.title(),
                fontWeight = FontWeight.SemiBold,
            )
            // In the skip state the skip message replaces the details text.
            Text(
                text = sync.skipMessage ?: sync.detailsText,
                color = c.textSecondary,
                style = AppTypography.typography.body(),
            )
        }
        // Eject is offered only for a report that actually ran, not for a skipped one.
        if (!isSkipState) {
            Text(
                text = "Eject",
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.shapes.medium()))
                    .background(c.elevated)
                    .onPress(onEject)
                    .padding(horizontal = Dimens.spacing.small(), vertical = 5.dp),
                color = c.textPrimary,
                style = AppTypography.typography.body(),
            )
        }
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Dismiss",
            modifier = Modifier
                .size(16.dp)
                .onPress(onDismiss),
            tint = c.textTertiary,
        )
    }
}
