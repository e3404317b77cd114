/*
 * Turns an optional auto-mix source name into a parenthesized suffix and renders the auto-mix pill
 * with it inside the source menu area, passing the enabled state, toggle callback, modifier and
 * grow flag straight through.
 */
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


/** [AutoMixPill] wrapped in [AutoMixSourceMenuArea], with the source's label appended in parentheses. */
@Composable
internal fun autoMixPill(
    enabled: Boolean,
    source: String?,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    grow: Boolean = false,
) {
    // The pill is passed as the trailing content lambda, so it is composed inside the menu area
    // rather than beside it.
    AutoMixSourceMenuArea {
        // A source of "Jazz" becomes " (Jazz)" with a leading space, while a null source yields an
        // empty string, so no parentheses appear.
        AutoMixPill(enabled, source?.let { " ($it)" } ?: "", onToggle, modifier, grow)
    }
}



