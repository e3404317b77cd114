package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.CustomHomeRowUtils
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.DesktopThemeColors

@Composable
fun CustomRowsManager(rows: List<CustomHomeRow>, playlists: List<Playlist>, selectedId: String? = null, onRowsChange: (List<CustomHomeRow>) -> Unit, onClose: () -> Unit) {
        val colors = DesktopThemeColors.getColors()
        // Null means no editor is open, and a non-null row opens the editor for it.
        val rowState = androidx.compose.runtime.remember { mutableStateOf<CustomHomeRow?>(null) }
        renderSheetScrim(onClose) {
            buildRowsPanel(colors, onClose, rows, onRowsChange, rowState, playlists, selectedId, this)
        }
        val row = readRowState(rowState)
        if (row != null) {
            // A row is new when no existing row shares its id.
            val isNew = rows.none { it.id == row.id }
            // Keyed on rows and onRowsChange so the lambda never acts on a stale list captured
            // from an earlier composition.
            val onUpdate = androidx.compose.runtime.remember(onRowsChange, rows) { { r: CustomHomeRow ->
                deleteRow(onRowsChange, rows, rowState, r)
            } }
            val onRemove = androidx.compose.runtime.remember(onRowsChange, rows) { { r: CustomHomeRow ->
                removeRow(onRowsChange, rows, rowState, r)
            } }
            val onDismiss = androidx.compose.runtime.remember { { clearState(rowState) } }
            CustomRowEditor(row, isNew, playlists, selectedId, onUpdate, onRemove, onDismiss)
        }
}

fun rowSummary(row: CustomHomeRow, playlists: List<Playlist>, query: String?): String {
        val matches = CustomHomeRowUtils.filterRows(row, playlists, query).size
        // Singular only for exactly one match, so zero reads "0 playlists".
        val noun = if (matches == 1) "playlist" else "playlists"
        return when (val fill = row.fill) {
            is CustomHomeRow.Fill.Manual -> "By hand, $matches $noun"
            is CustomHomeRow.Fill.Prefix -> "Name starts with \"${fill.text}\", $matches $noun"
            is CustomHomeRow.Fill.ByOwner -> "Owner ${ownerLabel(fill.owner)}, $matches $noun"
        }
}

fun ownerLabel(owner: CustomHomeRow.Owner): String = when (owner) {
        is CustomHomeRow.Owner.Mine -> "Mine"
        is CustomHomeRow.Owner.Named -> owner.name
}

private fun sameOwner(a: CustomHomeRow.Owner, b: CustomHomeRow.Owner): Boolean = when {
        a is CustomHomeRow.Owner.Mine && b is CustomHomeRow.Owner.Mine -> true
        // Named owners match regardless of case, and Mine never matches a Named owner.
        a is CustomHomeRow.Owner.Named && b is CustomHomeRow.Owner.Named -> a.name.equals(b.name, ignoreCase = true)
        else -> false
}

@Composable
private fun CustomRowEditor(row: CustomHomeRow, isNew: Boolean, playlists: List<Playlist>, selectedId: String?, onUpdate: (CustomHomeRow) -> Unit, onRemove: (CustomHomeRow) -> Unit, onDismiss: () -> Unit) {
        val colors = DesktopThemeColors.getColors()

        val nameState = androidx.compose.runtime.remember { mutableStateOf(row.name) }
        // These initial values are read once per editor composition because remember has no keys,
        // so a new row passed in later does not reset the fields.
        val typeState = androidx.compose.runtime.remember {
            mutableStateOf(when (row.fill) {
                is CustomHomeRow.Fill.Manual -> PlaylistMode.MANUAL
                is CustomHomeRow.Fill.Prefix -> PlaylistMode.RULE
                is CustomHomeRow.Fill.ByOwner -> PlaylistMode.OWNER
            })
        }
        val prefixState = androidx.compose.runtime.remember {
            mutableStateOf((row.fill as? CustomHomeRow.Fill.Prefix)?.text ?: "")
        }
        val manualState = androidx.compose.runtime.remember {
            mutableStateOf((row.fill as? CustomHomeRow.Fill.Manual)?.ids ?: emptyList())
        }
        val ownerState = androidx.compose.runtime.remember {
            // Fills that are not ByOwner start the owner picker at Mine with onlyPublic off.
            mutableStateOf((row.fill as? CustomHomeRow.Fill.ByOwner)?.owner ?: CustomHomeRow.Owner.Mine)
        }
        val onlyPublicState = androidx.compose.runtime.remember {
            mutableStateOf((row.fill as? CustomHomeRow.Fill.ByOwner)?.onlyPublic ?: false)
        }
        val orderState = androidx.compose.runtime.remember { mutableStateOf(row.order) }

        val name = readText(nameState)
        val type = getOption(typeState)
        // Only the selected mode's fields build the fill, while the other modes' states keep their
        // input so switching back restores it.
        val fill: CustomHomeRow.Fill = when (type) {
            PlaylistMode.MANUAL -> CustomHomeRow.Fill.Manual(getTags(manualState))
            PlaylistMode.RULE -> CustomHomeRow.Fill.Prefix(getTitle(prefixState))
            PlaylistMode.OWNER -> CustomHomeRow.Fill.ByOwner(getOwner2(ownerState), getEnabled(onlyPublicState))
        }
        val order = getOrder(orderState)
        // Copy keeps the row id, which the isNew check and the list callbacks match on.
        val updated = row.copy(name = name, fill = fill, order = order)

        renderSheetScrim(onDismiss) {
            CustomRowEditor(colors, onDismiss, isNew, row, onUpdate, updated, nameState, playlists, selectedId, onRemove, typeState, orderState, prefixState, onlyPublicState, ownerState, manualState, this)
        }
}
