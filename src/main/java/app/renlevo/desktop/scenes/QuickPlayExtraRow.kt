/*
 * Draws one row of a lazy list of quick-play extras, picking the extra from items by index. Each
 * row shows the extra's name on one line. When the extra is in selected, the name is greyed and a
 * check icon follows it; otherwise a press calls onToggle with that extra. The class holds the
 * list, the selection and the colors, so invoke needs only the item scope and the index.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.QuickPlayExtra
import app.renlevo.android.model.QuickPlayExtras
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress

internal class QuickPlayExtraRow(
    private val items: List<QuickPlayExtra>,
    private val selected: List<QuickPlayExtra>,
    private val onToggle: (QuickPlayExtra) -> Unit,
    private val colors: DesktopColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items; an index out of range throws.
        val extra = items[index]
        // Whether the extra counts as selected is decided by QuickPlayExtras.containsExtra, not by
        // List.contains.
        val isSelected = QuickPlayExtras.containsExtra(extra, selected)
        // Only extras that are not selected yet react to a press.
        val rowModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.rowRadius))
            .then(if (!isSelected) Modifier.onPress { onToggle(extra) } else Modifier)
            .padding(vertical = 5.dp)
        Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the name fill the width the icon leaves free, and a name too long for
            // that width ends in an ellipsis.
            Text(
                text = extra.name,
                style = AppTypography.bodyMedium,
                color = if (isSelected) colors.textTertiary else colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Only selected extras get the check icon, and the icon has no content description.
            if (isSelected) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    tint = colors.resolvedAccentSolid,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}
