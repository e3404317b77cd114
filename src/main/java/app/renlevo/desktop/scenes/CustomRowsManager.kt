/*
 * Lets the user manage the custom Home rows: a sheet lists the rows with reorder and delete
 * actions, and a second sheet edits one row at a time. The caller owns the row list; this code
 * never changes it in place but hands a new list to onRowsChange for every reorder, save or
 * delete. One shared MutableState holds the row being edited, and it is null when nothing is being
 * edited. Pressing a list entry or New Row fills it, which makes CustomRowsManager compose
 * CustomRowEditor. Save or Delete hands the new list upward and sets the state back to null, and
 * Cancel or a press on the scrim only clears it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.CustomHomeRowUtils
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.withContentDescription

/**
 * Entry point. The rows sheet is always shown, and the editor sheet is added on top of it only
 * while rowState holds a row.
 */
@Composable
fun CustomRowsManager(rows: List<CustomHomeRow>, playlists: List<Playlist>, selectedId: String? = null, onRowsChange: (List<CustomHomeRow>) -> Unit, onClose: () -> Unit) {
        val colors = DesktopThemeColors.getColors()
        // Shared editing slot, remembered without keys so it survives recompositions. RowsPanel
        // writes it and the editor callbacks clear it.
        val rowState = androidx.compose.runtime.remember { mutableStateOf<CustomHomeRow?>(null) }
        SheetScrim(onClose) {
            // selectedId goes down as the query string, and null becomes "", so the matching
            // helpers always get a non-null value.
            RowsPanel(rows, onRowsChange, playlists, colors, onClose, rowState, selectedId.orEmpty())
        }
        val row = readRowState(rowState)
        if (row != null) {
            // A row is new when no existing row shares its id.
            val isNew = rows.none { it.id == row.id }
            // Keyed on onRowsChange and rows, so the lambda is rebuilt whenever the list changes
            // and never saves into an older list.
            val onUpdate = androidx.compose.runtime.remember(onRowsChange, rows) { { r: CustomHomeRow ->
                deleteRow(onRowsChange, rows, rowState, r)
            } }
            // Also keyed on the current list, so the removal filters the latest rows by id.
            val onRemove = androidx.compose.runtime.remember(onRowsChange, rows) { { r: CustomHomeRow ->
                removeRow(onRowsChange, rows, rowState, r)
            } }
            // Dismissing only clears the slot and sends no list upward, so unsaved edits in the
            // editor are dropped.
            val onDismiss = androidx.compose.runtime.remember { { rowState.clearState() } }
            // onUpdate runs on Save and onRemove on Delete Row. Both end by clearing rowState,
            // which removes this editor from composition.
            CustomRowEditor(row, isNew, playlists, selectedId, onUpdate, onRemove, onDismiss)
        }
}

/**
 * Builds the caption under a list entry from the row's fill kind and how many playlists
 * CustomHomeRowUtils.filterRows returns. For example, a Prefix fill of "Mood/" with 3 matches
 * reads Name starts with "Mood/", 3 playlists, and a manual row with 1 match reads "By hand, 1
 * playlist".
 */
fun rowSummary(row: CustomHomeRow, playlists: List<Playlist>, query: String?): String {
        val matches = CustomHomeRowUtils.filterRows(row, playlists, query).size
        // Only an exact count of 1 takes the singular, so 0 reads "0 playlists".
        val noun = if (matches == 1) "playlist" else "playlists"
        return when (val fill = row.fill) {
            is CustomHomeRow.Fill.Manual -> "By hand, $matches $noun"
            is CustomHomeRow.Fill.Prefix -> "Name starts with \"${fill.text}\", $matches $noun"
            is CustomHomeRow.Fill.ByOwner -> "Owner ${ownerLabel(fill.owner)}, $matches $noun"
        }
}

/**
 * The Mine owner gets a fixed label, and a named owner shows its name as stored.
 */
fun ownerLabel(owner: CustomHomeRow.Owner): String = when (owner) {
        is CustomHomeRow.Owner.Mine -> "Mine"
        is CustomHomeRow.Owner.Named -> owner.name
}

/**
 * Decides which owner option gets the check mark. Two Mine values always match, Named values match
 * by name ignoring case ("dj" equals "DJ"), and mixed kinds never match.
 */
private fun sameOwner(a: CustomHomeRow.Owner, b: CustomHomeRow.Owner): Boolean = when {
        a is CustomHomeRow.Owner.Mine && b is CustomHomeRow.Owner.Mine -> true
        a is CustomHomeRow.Owner.Named && b is CustomHomeRow.Owner.Named -> a.name.equals(b.name, ignoreCase = true)
        else -> false
}

/**
 * Holds the draft state for one row and rebuilds the edited row from it on every composition. Save
 * hands that rebuilt row to onUpdate.
 */
@Composable
private fun CustomRowEditor(row: CustomHomeRow, isNew: Boolean, playlists: List<Playlist>, selectedId: String?, onUpdate: (CustomHomeRow) -> Unit, onRemove: (CustomHomeRow) -> Unit, onDismiss: () -> Unit) {
        val colors = DesktopThemeColors.getColors()

        // Each state is seeded from row only when the editor enters composition, because these
        // remember calls have no keys. After that, edits live only here until Save.
        val nameState = androidx.compose.runtime.remember { mutableStateOf(row.name) }
        val typeState = androidx.compose.runtime.remember {
            mutableStateOf(when (row.fill) {
                is CustomHomeRow.Fill.Manual -> PlaylistMode.MANUAL
                is CustomHomeRow.Fill.Prefix -> PlaylistMode.RULE
                is CustomHomeRow.Fill.ByOwner -> PlaylistMode.OWNER
            })
        }
        // Fields for the modes the row does not use start empty ("", an empty id list, Mine, not
        // public only), so switching modes starts from a blank setting.
        val prefixState = androidx.compose.runtime.remember {
            mutableStateOf((row.fill as? CustomHomeRow.Fill.Prefix)?.text ?: "")
        }
        val manualState = androidx.compose.runtime.remember {
            mutableStateOf((row.fill as? CustomHomeRow.Fill.Manual)?.ids ?: emptyList())
        }
        val ownerState = androidx.compose.runtime.remember {
            mutableStateOf((row.fill as? CustomHomeRow.Fill.ByOwner)?.owner ?: CustomHomeRow.Owner.Mine)
        }
        val onlyPublicState = androidx.compose.runtime.remember {
            mutableStateOf((row.fill as? CustomHomeRow.Fill.ByOwner)?.onlyPublic ?: false)
        }
        val orderState = androidx.compose.runtime.remember { mutableStateOf(row.order) }

        // Every mode keeps its own state, so switching from Owner to Rule and back restores the
        // owner choice. Only the selected mode's values go into the draft.
        val name = nameState.readText()
        val type = getOption(typeState)
        // The when has no else branch, so MANUAL, RULE and OWNER are every PlaylistMode entry. A
        // new entry must be mapped here before this compiles.
        val fill: CustomHomeRow.Fill = when (type) {
            PlaylistMode.MANUAL -> CustomHomeRow.Fill.Manual(getTags(manualState))
            PlaylistMode.RULE -> CustomHomeRow.Fill.Prefix(getTitle(prefixState))
            PlaylistMode.OWNER -> CustomHomeRow.Fill.ByOwner(getOwner(ownerState), getEnabled(onlyPublicState))
        }
        val order = getOrder(orderState)
        // copy keeps the row's id, which lets the save path recognise an edited row as an existing
        // one.
        val updated = row.copy(name = name, fill = fill, order = order)

        SheetScrim(onDismiss) {
            // Calls the overload that takes the ColumnScope receiver and all the draft states. The
            // row passed first is the unedited one, so the header title and Delete use the stored
            // name and value.
            CustomRowEditor(row, isNew, colors, updated, nameState, playlists, selectedId.orEmpty(), onUpdate, onRemove, onDismiss, this, typeState, orderState, prefixState, onlyPublicState, ownerState, manualState)
        }
}

/**
 * Needs ColumnScope because weight is only available inside a Column. SheetScrim supplies that
 * scope to its content.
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
        Spacer(modifier = Modifier.weight(1f))
        primaryButton(text = "Done", onClick = onDone)
    }
    // weight(1f, fill = false) caps the list at the space left in the sheet without stretching it,
    // and verticalScroll handles longer lists, so the hint text below stays visible.
    Column(
        modifier = Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The index tells each entry whether it can move up or down. A right-click menu offers the
        // same delete as the entry's delete button.
        rows.forEachIndexed { index, row ->
            ContextMenuArea(items = {
                rowContextMenu(
                    onChange = onRowsChanged,
                    rows = rows,
                    row = row
                )
            }) {
                // The query string is forwarded as ratingFilterKey and only feeds rowSummary's
                // match count.
                RowItem(
                    row = row,
                    editing = editingRow,
                    index = index,
                    onUpdate = onRowsChanged,
                    rows = rows,
                    colors = colors,
                    playlists = playlists,
                    ratingFilterKey = query
                )
            }
        }
        // Pressing New Row puts a fresh row into the editing slot. No list change happens until
        // that row is saved.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing()),
            modifier = Modifier.clip(RoundedCornerShape(AppShapes.card)
            ).onPress { startNewRow(editingRow) }.padding(vertical = 8.dp)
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
    Text(
        text = "A row shows on Home under Pinned Playlists. A row with no playlists in it stays hidden.",
        color = colors.textTertiary,
        style = AppTypography.hintText
    )
}

/**
 * Despite its name, this is the save path. It reports the list that CustomHomeRowUtils.upsertRow
 * returns for the current rows and the edited row, then clears the editing slot to close the
 * editor.
 */
private fun deleteRow(
    onRowsChanged: (List<CustomHomeRow>) -> Unit,
    rows: List<CustomHomeRow>,
    editingRow: MutableState<CustomHomeRow?>,
    row: CustomHomeRow
) {
    // The list is sent before the slot is cleared, so the caller gets the saved list in the same
    // event that closes the sheet.
    onRowsChanged(CustomHomeRowUtils.upsertRow(rows, row))
    writeRowState(editingRow, null)
}

/**
 * Drops every row whose id equals the edited row's id and then closes the editor. Comparing ids
 * makes stale copies of the row count as matches.
 */
private fun removeRow(
    onRowsChanged: (List<CustomHomeRow>) -> Unit,
    rows: List<CustomHomeRow>,
    editingRow: MutableState<CustomHomeRow?>,
    row: CustomHomeRow
) {
    onRowsChanged(rows.filterNot
    { it.id == row.id })
    writeRowState(editingRow, null)
}

/**
 * Closes the editor without sending any list change.
 */
private fun MutableState<CustomHomeRow?>.clearState() {
    writeRowState(this, null)
}

private fun MutableState<String>.readText(): String {
    return (this).value
}

private fun MutableState<String>.writeText(value: String) {
    (this).value = value
}

// Editor body: a header with Cancel, title and Save, then a scrolling column with the name,
// source mode, order and the settings of the chosen mode; existing rows also get a Delete button.
@Composable
private fun CustomRowEditor(
    row: CustomHomeRow,
    isNew: Boolean,
    colors: DesktopColors,
    draft: CustomHomeRow,
    titleState: MutableState<String>,
    playlists: List<Playlist>,
    username: String,
    onSave: (CustomHomeRow) -> Unit,
    onDelete: (CustomHomeRow) -> Unit,
    onCancel: () -> Unit,
    scope: ColumnScope,
    modeState: MutableState<PlaylistMode>,
    orderState: MutableState<CustomHomeRow.Order>,
    ruleState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    ownerState: MutableState<CustomHomeRow.Owner>,
    tagsState: MutableState<List<String>>,
) {
    // Header row with Cancel on the left and Save on the right, spaced by two equal weighted
    // spacers so the title sits between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(AppShapes.button))
                .background(colors.focused)
                .onPress(onClick = onCancel)
                .padding(horizontal = Dimens.horizontal, vertical = 10.dp)
        ) {
            Text(text = "Cancel", color = colors.textPrimary, style = AppTypography.label)
        }
        Spacer(modifier = Modifier.weight(1f))
        // A new row shows "New Row", and an existing row shows its stored name rather than the
        // draft name being typed.
        Text(text = if (isNew) "New Row" else row.name, color = colors.textPrimary, style = AppTypography.title)
        Spacer(modifier = Modifier.weight(1f))
        // Save stays disabled while the draft name is blank by CustomHomeRowUtils.isNotBlank. It
        // sends the draft built in the outer editor, not the original row.
        primaryButton(text = "Save", enabled = CustomHomeRowUtils.isNotBlank(getTitle(titleState)), onClick = { onSave(draft) })
    }

    Column(
        modifier = with(scope) { Modifier.weight(1f, fill = false) }.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(Dimens.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        GroupLabel(text = "Name")
        // Typing writes straight into the name state, and the next recomposition rebuilds the
        // draft and updates the Save button.
        Field(value = getTitle(titleState), placeholder = "For example Decades", onValueChange = { applyTitle(titleState, it) })
        if (CustomHomeRowUtils.isBlank(getTitle(titleState))) {
            Text(text = "Give the row a name to save it.", color = colors.textTertiary, style = AppTypography.caption)
        }

        // Selecting a mode changes only which fill is built and which settings block appears
        // below. The other modes' states stay as they were.
        SegmentedControl(options = PlaylistMode.entries.toList(), selected = getOption(modeState), label = { modeLabel(it) }, onSelect = { setOption(modeState, it) })
        Text(text = getOption(modeState).footer, color = colors.textTertiary, style = AppTypography.caption)
        SegmentedControl(options = CustomHomeRow.Order.entries.toList(), selected = getOrder(orderState), label = { orderLabel(it) }, onSelect = { updateOrder(orderState, it) })
        Text(text = "A shuffled row gets a new order each time Home opens.", color = colors.textTertiary, style = AppTypography.caption)

        // Shows the settings for the selected mode. The else branch is the MANUAL mode.
        when (getOption(modeState)) {
            PlaylistMode.RULE -> {
                GroupLabel(text = "Name starts with")
                Field(value = getTitle(ruleState), placeholder = "For example Mood/", onValueChange = { commitTitle(ruleState, it) })
                // The preview runs filterRows on the draft, so it follows the prefix as it is
                // typed.
                MatchesNow(row = draft, list = playlists, query = username)
            }
            PlaylistMode.OWNER -> {
                SwitchRow(title = "Only public", description = null, checked = getEnabled(enabledState), onCheckedChange = { updateEnabled(enabledState, it) })
                GroupLabel(text = "Owner")
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The owner options come from CustomHomeRowUtils.listOwners, which also gets
                    // the current owner. Pressing one replaces the owner state, and the check mark
                    // follows sameOwner.
                    for (option in CustomHomeRowUtils.listOwners(playlists, username, getOwner(ownerState))) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.card))
                                .onPress(onClick = { assignOwner(option, ownerState) })
                                .padding(vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(text = ownerLabel(option), modifier = Modifier.weight(1f), color = colors.textPrimary, style = AppTypography.body)
                            if (sameOwner(option, getOwner(ownerState))) {
                                Icon(imageVector = Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.resolvedAccentSolid)
                            }
                        }
                    }
                }
                MatchesNow(row = draft, list = playlists, query = username)
            }
            else -> {
                GroupLabel(text = "Playlists")
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    for (playlist in playlists) {
                        // The position in the selected id list is also the row's order. With
                        // selected ids [p3, p1], playlist p1 gets index 1 and shows "2", and -1
                        // means not selected.
                        val index = getTags(tagsState).indexOf(playlist.id)
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.card))
                                .onPress(onClick = { addPlaylist(playlist, tagsState) })
                                .padding(vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(text = playlist.name, modifier = Modifier.weight(1f), color = colors.textPrimary, style = AppTypography.body)
                            if (index >= 0) {
                                Text(text = (index + 1).toString(), color = colors.textTertiary, style = AppTypography.caption)
                                Icon(imageVector = Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.resolvedAccentSolid)
                            }
                        }
                    }
                }
            }
        }

        // Only rows that already exist get Delete. A new row has nothing to remove, so it is
        // closed with Cancel instead.
        if (!isNew) {
            Spacer(modifier = Modifier.height(Dimens.medium))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.button))
                    .background(colors.focused)
                    .onPress(onClick = { onDelete(row) })
                    .padding(horizontal = Dimens.horizontal, vertical = 10.dp)
            ) {
                Text(text = "Delete Row", color = colors.destructive, style = AppTypography.label)
            }
        }
    }
}

private fun doNothing() {}

/**
 * Lists the names of playlists that filterRows finds for the given row and query, or a placeholder
 * line when there are none.
 */
@Composable
private fun MatchesNow(row: CustomHomeRow, list: List<Playlist>, query: String) {
    val colors = DesktopThemeColors.getColors()
    GroupLabel("In this row now")
    val matches = CustomHomeRowUtils.filterRows(row, list, query)
    if (matches.isEmpty()) {
        Text(
            "No playlist matches yet.",
            color = colors.textTertiary,
            style = AppTypography.body()
        )
    }
    for (playlist in matches) {
        Text(
            playlist.name,
            color = colors.textPrimary,
            style = AppTypography.body()
        )
    }
}

/**
 * Full-window dimmed overlay with a centred sheet. A press on the dim area outside the sheet calls
 * onDismiss.
 */
@Composable
private fun SheetScrim(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val colors = DesktopThemeColors.getColors()
    // fillMaxSize covers the whole parent, so the scrim catches presses everywhere outside the
    // sheet.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The sheet is 460 dp wide and between 460 and 640 dp tall. Content taller than that must
        // scroll inside, which is why both bodies use weighted scroll columns.
        Column(
            verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall()),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .width(460.dp)
                .heightIn(min = 460.dp, max = 640.dp)
                .padding(vertical = Dimens.spacingExtraLarge())
                .shadow(24.dp, RoundedCornerShape(AppShapes.rounded()))
                .clip(RoundedCornerShape(AppShapes.rounded()))
                .background(colors.chrome)
                .border(1.dp, colors.accentSolid, RoundedCornerShape(AppShapes.rounded()))
                // No-op handler so presses on the sheet itself don't reach the scrim
                .onPress {}
                .padding(Dimens.spacingLarge())
        ) { content() }
    }
}

@Composable
private fun GroupLabel(text: String) {
    Text(
        text,
        color = DesktopThemeColors.getColors().textSecondary,
        style = AppTypography.label()
    )
}

// One entry of the custom rows list: name, summary and the move up / move down / delete actions.
// Pressing the entry puts the row into the editing state.
@Composable
private fun RowItem(
    row: CustomHomeRow,
    index: Int,
    rows: List<CustomHomeRow>,
    onUpdate: (List<CustomHomeRow>) -> Unit,
    editing: MutableState<CustomHomeRow?>,
    ratingFilterKey: String,
    playlists: List<Playlist>,
    colors: DesktopColors,
) {
    // Pressing anywhere on the entry except its action buttons puts this row into the editing slot
    // and opens the editor.
    val rowMod = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(AppShapes.lg))
        .onPress { editing.value = row }
        .padding(vertical = 6.dp)
    Row(
        modifier = rowMod,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.sm),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // An empty name shows a placeholder here. Rows can only be saved with a non-blank
            // name, so this mainly covers rows that came in unnamed.
            Text(
                text = row.name.ifEmpty { "Untitled row" },
                color = colors.textPrimary,
                style = AppTypography.h1,
            )
            Text(
                text = rowSummary(row, playlists, ratingFilterKey),
                color = colors.textTertiary,
                style = AppTypography.caption,
            )
        }
        // Move up removes the entry and inserts it one slot earlier. With [A, B, C] and index 2,
        // removeAt gives C, leaving [A, B], and add(1, C) gives [A, C, B]. It is disabled at index
        // 0, which keeps index - 1 in range.
        rowAction(
            icon = Icons.Filled.KeyboardArrowUp,
            contentDescription = "Move up",
            enabled = index > 0,
            onClick = { onUpdate(rows.toMutableList().apply { add(index - 1, removeAt(index)) }) },
        )
        // Move down is the mirror. With [A, B, C] and index 0, it gives [B, A, C]. It is disabled
        // on the last index, so index + 1 never goes past the end of the list.
        rowAction(
            icon = Icons.Filled.KeyboardArrowDown,
            contentDescription = "Move down",
            enabled = index < rows.lastIndex,
            onClick = { onUpdate(rows.toMutableList().apply { add(index + 1, removeAt(index)) }) },
        )
        // List minus element removes only the first entry equal to row by equals. The context-menu
        // delete instead drops every row with the same id.
        rowAction(
            icon = Icons.Filled.DeleteOutline,
            contentDescription = "Delete",
            onClick = { onUpdate(rows - row) },
        )
    }
}

// Starts editing a fresh, empty manual row.
private fun startNewRow(editing: MutableState<CustomHomeRow?>) {
    // The empty name keeps Save disabled until the user types one.
    editing.value = CustomHomeRow(name = "", fill = CustomHomeRow.Fill.Manual(emptyList()))
}

/**
 * Round icon button. When disabled, the click handler is off and the icon is drawn at 30% opacity.
 */
@Composable
private fun rowAction(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(Dimens.iconStandard)
            .background(Color.Transparent, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = if (enabled) Color.White else Color.White.copy(alpha = 0.3f),
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * Single-line text input with a placeholder. The caller holds the value, and every keystroke goes
 * through onValueChange.
 */
@Composable
private fun Field(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    val c = DesktopThemeColors.getColors()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.Shapes.small))
            .background(c.inputBackground)
            .border(1.dp, c.focused, RoundedCornerShape(AppShapes.Shapes.small))
            .padding(Dimens.Spacing.inner, 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder and the text field sit stacked in the same Box, so the hint shows under
        // the cursor only while the value is empty.
        if (value.isEmpty()) {
            Text(placeholder, style = AppTypography.Typography.body, color = c.textTertiary)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(
                color = c.textPrimary,
                fontSize = AppTypography.Typography.body.fontSize,
            ),
            cursorBrush = SolidColor(c.accentSolid),
            modifier = Modifier.withContentDescription(placeholder).fillMaxWidth(),
        )
    }
}

@Composable
private fun RowAction(vector: ImageVector, description: String, enabled: Boolean = true, onClick: () -> Unit) {
    val c = DesktopThemeColors.getColors()
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(RoundedCornerShape(AppShapes.Shapes.small))
            .then(if (enabled) Modifier.onPress(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, contentDescription = description, modifier = Modifier.size(18.dp), tint = if (enabled) c.textSecondary else c.textTertiary.copy(alpha = 0.4f))
    }
}

/**
 * Reading .value in composition subscribes the caller, so CustomRowsManager recomposes and shows
 * or hides the editor when the slot changes.
 */
private fun readRowState(state: MutableState<CustomHomeRow?>) = state.value

private fun writeRowState(state: MutableState<CustomHomeRow?>, row: CustomHomeRow?) {
    state.value = row
}

/**
 * Used by the context menu. It drops all rows with this row's id and leaves the editing slot
 * untouched.
 */
private fun removeRow(onChange: (List<CustomHomeRow>) -> Unit, rows: List<CustomHomeRow>, row: CustomHomeRow) = onChange(rows.filterNot { it.id == row.id })

/**
 * The menu captures the rows list from when it was built and filters that list when Delete is
 * chosen.
 */
private fun rowContextMenu(onChange: (List<CustomHomeRow>) -> Unit, rows: List<CustomHomeRow>, row: CustomHomeRow): List<ContextMenuItem> =
    listOf(ContextMenuItem("Delete") { removeRow(onChange, rows, row) })

private fun selectRow(row: CustomHomeRow, state: MutableState<CustomHomeRow?>) {
    writeRowState(state, row)
}

private fun moveRowUp(onChange: (List<CustomHomeRow>) -> Unit, rows: List<CustomHomeRow>, index: Int) {
    val list = rows.toMutableList()
    list.add(index - 1, list.removeAt(index))
    onChange(list)
}

private fun moveRowDown(onChange: (List<CustomHomeRow>) -> Unit, rows: List<CustomHomeRow>, index: Int) {
    val list = rows.toMutableList()
    list.add(index + 1, list.removeAt(index))
    onChange(list)
}

private fun getOption(optionState: MutableState<PlaylistMode>): PlaylistMode = optionState.value

private fun setOption(optionState: MutableState<PlaylistMode>, mode: PlaylistMode) { optionState.value = mode }

private fun getTitle(titleState: MutableState<String>): String = titleState.value

private fun setTitle(titleState: MutableState<String>, title: String) { titleState.value = title }

private fun getTags(tabsState: MutableState<List<String>>): List<String> = tabsState.value

private fun setTags(tabsState: MutableState<List<String>>, tabs: List<String>) { tabsState.value = tabs }

private fun getOwner(ownerState: MutableState<CustomHomeRow.Owner>): CustomHomeRow.Owner = ownerState.value

private fun setOwner(ownerState: MutableState<CustomHomeRow.Owner>, owner: CustomHomeRow.Owner) { ownerState.value = owner }

private fun getEnabled(enabledState: MutableState<Boolean>): Boolean = enabledState.value

private fun setEnabled(enabledState: MutableState<Boolean>, enabled: Boolean) { enabledState.value = enabled }

private fun getOrder(orderState: MutableState<CustomHomeRow.Order>): CustomHomeRow.Order = orderState.value

private fun setOrder(orderState: MutableState<CustomHomeRow.Order>, order: CustomHomeRow.Order) { orderState.value = order }

private fun invokeRowCallback(onSave: (CustomHomeRow) -> Unit, row: CustomHomeRow) { onSave(row) }

/**
 * Writes the typed name directly, with no trimming, so leading spaces are saved as typed.
 */
private fun applyTitle(inputState: MutableState<String>, titleInput: String) { inputState.value = titleInput }

private fun modeLabel(mode: PlaylistMode) = mode.label

private fun updateOption(optionState: MutableState<PlaylistMode>, mode: PlaylistMode) { optionState.value = mode }

/**
 * Any order other than SHUFFLE gets the "In order" label.
 */
private fun orderLabel(order: CustomHomeRow.Order) = if (order == CustomHomeRow.Order.SHUFFLE) "Shuffle" else "In order"

private fun updateOrder(orderState: MutableState<CustomHomeRow.Order>, order: CustomHomeRow.Order) { orderState.value = order }

/**
 * Stores the prefix exactly as typed. The match preview and the Prefix fill both read this state.
 */
private fun commitTitle(titleState: MutableState<String>, title: String) { titleState.value = title }

private fun updateEnabled(enabledState: MutableState<Boolean>, enabled: Boolean) { enabledState.value = enabled }

/**
 * Replaces the selected owner. sameOwner decides which option shows the check mark afterwards.
 */
private fun assignOwner(owner: CustomHomeRow.Owner, ownerState: MutableState<CustomHomeRow.Owner>) { ownerState.value = owner }

/** Toggles the playlist's id in the selected id list. */
private fun addPlaylist(playlist: Playlist, collectionState: MutableState<List<String>>) { collectionState.value = CustomHomeRowUtils.toggleItem(collectionState.value, playlist.id) }

private fun invokeWithRow(onDelete: (CustomHomeRow) -> Unit, row: CustomHomeRow) { onDelete(row) }
