package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ListWindower
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.TooltipConditional

private val defaultRowPadding = Dimens.spacing.rowPadding

/**
 * Centered note shown when the queue has no upcoming tracks.
 */
@Composable
private fun endOfQueueNote() {
    val colors = DesktopTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.spacing.sectionPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.AutoMirrored.Filled.QueueMusic,
            contentDescription = null,
            tint = colors.textTertiary,
            modifier = Modifier.size(28.dp),
        )
        Text("End of queue", color = colors.textSecondary, style = AppTypography.typography.titleSmall)
        Text(
            "No upcoming tracks.",
            color = colors.textTertiary,
            style = AppTypography.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = Dimens.spacing.textInset),
        )
    }
}

/** [AutoMixPill] wrapped in [AutoMixSourceMenuArea], with the source's label appended in parentheses. */
@Composable
private fun autoMixPill(
    enabled: Boolean,
    source: String?,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    grow: Boolean = false,
) {
    AutoMixSourceMenuArea {
        // A null source adds no suffix. A label such as "Radio" becomes " (Radio)", with a leading
        // space separating it from the pill's own text.
        AutoMixPill(enabled, source?.let { " ($it)" } ?: "", onToggle, modifier, grow)
    }
}

/** Icon pill button. The icon is tinted with [colors.onAccent] when [active], otherwise with the
 * secondary text color when [enabled] and the tertiary one when not. A non-null [tooltip] is shown
 * on hover. */
@Composable
private fun actionPill(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    active: Boolean = false,
    enabled: Boolean = true,
    tooltip: String? = null,
    modifier: Modifier = Modifier,
    hoverable: Boolean = true,
    focused: Boolean = false,
) {
    val colors = DesktopTheme.colors
    // Order matters here: active is checked first, so an active pill takes onAccent even when
    // enabled is false.
    val iconTint = when {
        active -> colors.onAccent
        enabled -> colors.textSecondary
        else -> colors.textTertiary
    }
    TooltipConditional(tooltip) {
        ActionPill(modifier, active, colors, enabled, hoverable, onClick, focused, icon, iconTint, contentDescription)
    }
}

/** Full-width section disclosure header with an optional badge count and tooltip. */
@Composable
private fun disclosureHeader(
    startInset: Dp,
    label: String,
    badgeCount: Int?,
    expanded: Boolean,
    onToggle: () -> Unit,
    tooltip: String? = null,
) {
    val colors = DesktopTheme.colors
    TooltipConditional(tooltip) {
        DisclosureHeader(onToggle, startInset, expanded, colors, label, badgeCount)
    }
}

/** Row that opens the full Last.fm play history. */
@Composable
private fun showMoreRow(onClick: () -> Unit) {
    val colors = DesktopTheme.colors
    Tooltip("Open your full Last.fm play history.") {
        // This call passes two arguments, so it resolves to another showMoreRow overload rather
        // than recursing into this one-parameter wrapper.
        showMoreRow(onClick, colors)
    }
}
