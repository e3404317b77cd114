package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress

/**
 * Lists rows, each with an optional row action and a delete action; onDelete receives the row
 * object itself, not its index.
 */
@Composable
private fun SimpleRows(
    rows: List<RockboxRow>,
    onDelete: (RockboxRow) -> Unit
) {
    val colors = DesktopColors.current
    LazyColumn {
        // Items are keyed by position only, so after a delete every following row takes over the
        // previous slot's composition.
        items(rows.size) { index ->
            val row = rows[index]
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The text column is only clickable when the row has its own action.
                Column(row.onClick?.let { Modifier.weight(1f).onPress(it) } ?: Modifier.weight(1f)) {
                    // Title and subtitle are each held to one ellipsized line so long names cannot
                    // push rows to different heights.
                    Text(
                        row.title,
                        color = colors.textPrimary,
                        style = AppTypography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        row.subtitle,
                        color = colors.textTertiary,
                        style = AppTypography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Padding comes after onPress, so the padded area is pressable too.
                Text(
                    "Delete",
                    Modifier.clip(RoundedCornerShape(AppShapes.medium))
                        .onPress { onDelete(row) }
                        .padding(horizontal = Dimens.spacingSm, vertical = 2.dp),
                    color = colors.destructive,
                    style = AppTypography.bodySmall
                )
            }
        }
    }
}
