package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.CustomHomeRowUtils
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

/**
 * Declared on ColumnScope so the weight modifiers below can be used. The rows list is never
 * changed in place; every edit hands a new list to onRowsChanged.
 */
@Composable
private fun ColumnScope.RowsPanel(
    rows: List<CustomHomeRow>,
    onRowsChanged: (List<CustomHomeRow>) -> Unit,
    playlists: List<Playlist>,
    colors: DesktopColors,
    onDone: () -> Unit,
    editingRow: MutableState<CustomHomeRow?>,
    query: String
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(text = "My Playlist Rows", color = colors.textPrimary, style = AppTypography.sectionTitle)
        // Takes all free width, pushing Done to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        primaryButton(text = "Done", onClick = onDone)
    }
    // weight with fill = false lets the list shrink to its content but scroll once it would
    // outgrow the space left over, so the header and the hint below stay on screen.
    Column(
        modifier = Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each row gets its own context menu built from the rows list of this composition.
        rows.forEachIndexed { index, row ->
            ContextMenuArea(items = {
                deleteMenuItems(
                    onRowsChanged = onRowsChanged,
                    rows = rows,
                    row = row
                )
            }) {
                composeRow(
                    row = row,
                    editingRow = editingRow,
                    index = index,
                    onRowsChanged = onRowsChanged,
                    rows = rows,
                    colors = colors,
                    playlists = playlists,
                    query = query
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing),
            modifier = onPress(Modifier.clip(RoundedCornerShape(AppShapes.card)
            ), onClick = { addEmptyRow(editingRow) }).padding(vertical = 8.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                tint = colors.resolvedAccentSolid,
                modifier = Modifier.size(18.dp)
            )
            Text(
                text = "New Row",
                color = colors.resolvedAccentSolid,
                style = AppTypography.rowLabel
            )
        }
    }
    // Sits outside the scrolling column, so it stays visible however many rows there are.
    Text(
        text = "A row shows on Home under Pinned Playlists. A row with no playlists in it stays hidden.",
        color = colors.textTertiary,
        style = AppTypography.hintText
    )
}

private fun deleteRow(
    onRowsChanged: (List<CustomHomeRow>) -> Unit,
    rows: List<CustomHomeRow>,
    editingRow: MutableState<CustomHomeRow?>,
    row: CustomHomeRow
) {
    // Passes on the list from upsertRow with this row, then resets the editing state.
    onRowsChanged(CustomHomeRowUtils.upsertRow(rows, row))
    writeRowState(editingRow, null)
}

private fun removeRow(
    onRowsChanged: (List<CustomHomeRow>) -> Unit,
    rows: List<CustomHomeRow>,
    editingRow: MutableState<CustomHomeRow?>,
    row: CustomHomeRow
) {
    // Drops every row sharing this id, keeping the others in order. If none match, an equal list
    // is still passed on.
    onRowsChanged(rows.filterNot
    { it.id == row.id })
    writeRowState(editingRow, null)
}

private fun MutableState<CustomHomeRow?>.clearState() {
    writeRowState(this, null)
}

private fun MutableState<String>.readText(): String {
    return (this).value
}

private fun MutableState<String>.writeText(value: String) {
    (this).value = value
}
