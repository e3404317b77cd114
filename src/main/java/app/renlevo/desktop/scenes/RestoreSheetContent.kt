/*
 * Builds the write-history sheet: a header with an explanation and an optional warning, a
 * scrolling list of journal entries, and a row with a Done button, with thin rules between them.
 * restoreSheetContent lays these parts out inside the caller's column and leaves list building to
 * addHistoryItems, which renders one row per journal entry. The sheet owns no state of its own; it
 * reads the MutableState holders it is given and passes them down. onRestoreClicked clears the
 * current selection, then hands its holders to restoreJournalEntry in a coroutine.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.TagWriteJournalFile
import app.renlevo.desktop.librarydoctor.TagWriteRestoreResult
import app.renlevo.desktop.scenes.RestoreScreen.NothingWrittenLabel
import app.renlevo.desktop.scenes.RestoreScreen.readEntries
import app.renlevo.desktop.scenes.RestoreScreen.readFilter
import app.renlevo.desktop.scenes.RestoreScreen.readFlag
import app.renlevo.desktop.scenes.RestoreScreen.readQuery
import app.renlevo.desktop.scenes.RestoreScreen.writeSelectedEntry
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fills the lazy list with an optional empty-state item first, then one row per journal entry,
 * each rendered by LibraryDoctorItemContent with the shared state holders.
 */
private fun addHistoryItems(
    flag: MutableState<Boolean>,
    entries: MutableState<List<TagWriteJournalFile>>,
    colors: DesktopColors,
    groups: MutableState<Set<String>>,
    selected: Set<String>,
    queryText: MutableState<String?>,
    selectionText: MutableState<TagWriteJournalFile?>,
    filterText: MutableState<Map<String, List<TagWriteRestoreResult>>>,
    searchText: State<String?>,
    scope: LazyListScope,
) {
    // The empty label needs both conditions. With readFlag true and no entries it shows. With
    // readFlag false and no entries the list stays blank. With any entries it never appears.
    if (readFlag(flag) && readEntries(entries).isEmpty()) {
        scope.item() {
            NothingWrittenLabel(colors, this)
        }
    }
    // Keys must be unique, since Compose throws on a duplicate key. Keying by path keeps each row's
    // state with its entry when the list changes.
    val list = readEntries(entries)
    // The key lambda and the row content both index the list read just above, so each key and its
    // row come from the same snapshot of entries.
    scope.items(list.size, key = { list[it].path.toString() }) { index ->
        LibraryDoctorItemContent(list, colors, groups, selected, queryText, selectionText, filterText, searchText).renderItem(this, index)
    }
}

/**
 * Emits its header, list and button row as siblings in the caller's column; scope is that
 * ColumnScope and is used only to weight the list.
 */
@Composable()
internal fun restoreSheetContent(
    colors: DesktopColors,
    selected: Set<String>,
    searchText: State<String?>,
    warningText: MutableState<String?>,
    flag: MutableState<Boolean>,
    entries: MutableState<List<TagWriteJournalFile>>,
    groups: MutableState<Set<String>>,
    queryText: MutableState<String?>,
    selectionText: MutableState<TagWriteJournalFile?>,
    filterText: MutableState<Map<String, List<TagWriteRestoreResult>>>,
    onDone: () -> Unit,
    scope: ColumnScope,
) {
    Column(modifier = Modifier.padding(Dimens.spacing.sectionPadding), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Write History", color = colors.textPrimary, style = AppTypography.styles.title)
        Text(
            "Every write is saved in the safety journal before a file is touched. Restore puts the files back as they were before that write. A file that changed since is left alone. Restoring is free.",
            color = colors.textSecondary,
            style = AppTypography.styles.body,
        )
        // The warning row is composed only while readFilter returns non-null text, and that text
        // is shown as the message.
        readFilter(warningText)?.let { filter ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // No content description is given because the text beside the icon says the same;
                // statusWarn is passed as the tint.
                Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(14.dp), colors.statusWarn)
                Text(filter, color = colors.statusWarn, style = AppTypography.styles.body)
            }
        }
    }
    divider()
    // weight(1f) needs the ColumnScope receiver, so it is applied through with(scope). It gives
    // the list the height left over after the header and the button row, which keeps the Done row
    // in view as the list grows.
    LazyColumn(modifier = with(scope) { Modifier.weight(1f) }.fillMaxWidth(), contentPadding = PaddingValues(Dimens.spacing.sectionPadding), verticalArrangement = Arrangement.spacedBy(Dimens.spacing.itemGap)) {
        addHistoryItems(flag, entries, colors, groups, selected, queryText, selectionText, filterText, searchText, this)
    }
    divider()
    Row(
        modifier = Modifier.fillMaxWidth().padding(Dimens.spacing.sectionPadding),
        verticalAlignment = Alignment.Top,
    ) {
        // Pushes the button to the end of the row.
        Spacer(Modifier.weight(1f))
        // Done stays disabled while readQuery returns anything non-null.
        RenleVoButton("Done", ButtonVariant.PRIMARY, onDone, enabled = readQuery(queryText) == null)
    }
}

/**
 * Clears the selected entry by writing null through writeSelectedEntry.
 */
internal fun clearSelection(
    selectedEntry: MutableState<TagWriteJournalFile?>,
) {
    writeSelectedEntry(selectedEntry, null)
}

// Closes the pending choice, then restores the entry in the background.
internal fun onRestoreClicked(
    scope: CoroutineScope,
    selectedEntry: MutableState<TagWriteJournalFile?>,
    z: LibraryDoctorState,
    entry: TagWriteJournalFile,
    flag: MutableState<String?>,
    searchText: State<String?>,
    queryText: MutableState<String?>,
    selectionText: MutableState<Map<String, List<TagWriteRestoreResult>>>,
    filterText: MutableState<List<TagWriteJournalFile>>,
    warningText: MutableState<Boolean>,
) {
    // The selection is cleared before the launch, so the choice closes at once instead of waiting
    // for the restore. The coroutine works from the entry argument, so clearing the state first
    // loses nothing.
    writeSelectedEntry(selectedEntry, null)
    scope.launch {
        restoreJournalEntry(z, entry, flag, searchText, queryText, selectionText, filterText, warningText)
    }
}

// A one-pixel rule between the header, the list and the button row.
@Composable
internal fun divider() {
    // The colour comes from DesktopThemeColors at composition, not from the colors passed to the
    // sheet.
    Box(Modifier.fillMaxWidth().height(1.dp).background(DesktopThemeColors.getColors().focused))
}
