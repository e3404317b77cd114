/*
 * Shows a sheet of tag-write journal entries and lets the user restore one after confirming.
 * Entries load once when the sheet appears. The sheet content and the confirm overlay share the
 * same remembered state holders, so picking an entry in the content sets `selectedItem`, which
 * opens the overlay. The overlay's callbacks then clear or restore through those same holders. Its
 * message depends on what the selected journal changed.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.Dp
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.TagWriteJournalFile
import app.renlevo.desktop.librarydoctor.TagWriteRestoreResult
import app.renlevo.desktop.scenes.RestoreScreen.ConfirmPromptOverlay
import app.renlevo.desktop.scenes.RestoreScreen.loadEntries
import app.renlevo.desktop.scenes.RestoreScreen.readEntries
import app.renlevo.desktop.scenes.RestoreScreen.readSelectedEntry

@Composable
fun LibraryDoctorRestoreSheet(state: LibraryDoctorState, onDismiss: () -> Unit) {
    val colors = DesktopThemeColors.AppTheme.getColors()
    val scope = rememberCoroutineScope()
    // These holders are created once per composition and passed by reference, so the content and
    // the restore callback both read and write the same values.
    val entries = remember { mutableStateOf<List<TagWriteJournalFile>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val selectedNames = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedItem = remember { mutableStateOf<TagWriteJournalFile?>(null) }
    val filterText = remember { mutableStateOf<String?>(null) }
    val groupedResults = remember { mutableStateOf<Map<String, List<TagWriteRestoreResult>>>(emptyMap()) }
    val query = remember { mutableStateOf<String?>(null) }
    val store = state.store
    // Collecting the root flow recomposes the sheet whenever the store's root changes.
    val loadedState: State<String?> = store.rootState.collectAsState()

    // The `Unit` key runs the load only once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loadEntries(entries, busy)
    }

    // Entries with a null `restoreOf` are dropped, and the set collapses journals that restore the
    // same one.
    val names = readEntries(entries).mapNotNull { it.restoreOf }.toSet()
    val maxHeight: Dp = Dp(660f)
    val maxWidth: Dp = Dp(560f)

    DoctorSheetFrame(maxWidth, maxHeight) {
        restoreSheetContent(
            colors, names, loadedState, query, busy, entries, selectedNames,
            filterText, selectedItem, groupedResults, onDismiss, this
        )
    }

    // The overlay shows only while an entry is selected, and clearing the selection hides it.
    val selected = readSelectedEntry(selectedItem)
    if (selected != null) {
        // A lyrics write that replaced existing files restores their old contents too.
        val message = if (JournalSummary.allHaveLyrics(selected) &&
            selected.entries.any { it.lyricsFile?.previousContents != null }
        ) {
            "Each lyrics file this write replaced gets its old contents back, and each one it created is removed. A file that changed since is left alone."
        } else when {
            // The branch order matters: an all-lyrics journal whose replaced files had no old
            // contents falls through to here, so only created files are removed.
            JournalSummary.allHaveLyrics(selected) -> "Each lyrics file this write created is removed again. A file that changed since is left alone."
            JournalSummary.allEntriesTrashed(selected) -> "Each file this write moved to the Trash goes back to where it was, while that place is still free. A file that changed since is left alone. Your server rescans afterwards."
            JournalSummary.allHaveArtistImage(selected) -> "Each artist.jpg this write created is removed again, and the placeholder it replaced is put back. A file that changed since is left alone. Your server rescans afterwards."
            else -> "Each file gets back the tags and the cover it had before this write. A file that changed since is left alone. Your server rescans afterwards."
        }
        // For a journal covering 3 paths, the label reads "Restore (3)".
        val confirmLabel = "Restore (" + selected.filePaths.size + ")"
        ConfirmPromptOverlay(
            "Restore these files?",
            message,
            confirmLabel,
            { clearSelection(selectedItem) },
            { onRestoreClicked(scope, selectedItem, state, selected, query, loadedState, filterText, groupedResults, entries, busy) }
        )
    }
}
