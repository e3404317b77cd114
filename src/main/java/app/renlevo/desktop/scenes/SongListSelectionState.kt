/*
 * Keeps a Selection in Compose state, so UI reading it recomposes when a different Selection is
 * assigned, and each change replaces the whole value.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.renlevo.android.model.Selection
import app.renlevo.android.model.SelectionMode

// Song-list selection state built on the shared Selection reducer.
class SongListSelectionState<ID> {
    var selection by androidx.compose.runtime.mutableStateOf(Selection<ID>())
    fun isSelected(id: ID) = id in selection.selected
    fun select(mode: SelectionMode, id: ID, orderedIds: List<ID>, additive: Boolean) {
        // A null result from the reducer means no change, so the current selection is kept.
        selection.select(mode, id, orderedIds, additive)?.let { selection = it }
    }
    fun selectAll(all: Set<ID>) { selection = selection.withSelected(all) }
    fun clear() { selection = Selection() }
}
