package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.renlevo.android.model.SelectionOps
import app.renlevo.android.model.SongSort

/**
 * Mutable bag of UI state that the songs table reads.
 */
class SongsTableState {
    val listState = LazyListState()
    var selection by mutableStateOf<SongSort?>(null)
    /**
     * Only assigning a new value recomposes readers; changing the existing object in place does
     * not.
     */
    var songPage by mutableStateOf(SelectionOps.State())

    /** The rows' selection ([TrackRowContent]'s click): [songPage] anew. */
    fun setSelection(selection: SelectionOps.State) {
        songPage = selection
    }
}
