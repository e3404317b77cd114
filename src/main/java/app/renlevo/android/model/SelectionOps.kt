package app.renlevo.android.model

/**
 * Pure selection math for a track table: a plain select picks one row and sets
 * the anchor; toggle flips the row's membership; extend selects the rows from
 * the anchor to the clicked row.
 */
object SelectionOps {
    /** [anchor] is the row that extend selections start from; -1 when unset. */
    data class State(val ids: Set<String> = emptySet(), val anchor: Int = -1)

    fun nextState(state: State, list: List<Track>, index: Int, toggle: Boolean, extend: Boolean): State {
        /**
         * An out-of-range index leaves the state unchanged.
         */
        val id = list.getOrNull(index)?.id ?: return state
        /**
         * Without a valid anchor, extend falls back to a toggle or plain select.
         */
        if (extend && state.anchor in list.indices) {
            // Anchor 5 and index 2 select rows 2 to 5.
            val range = if (state.anchor <= index) state.anchor..index else index..state.anchor
            // Extend replaces the selection, dropping toggled ids outside the range, and keeps the
            // anchor for further extends.
            return State(range.map { list[it].id }.toSet(), state.anchor)
        }
        /**
         * Toggle moves the anchor to the clicked row even when it removes it.
         */
        return if (toggle) State(
            if (id in state.ids) state.ids - id else state.ids + id, index,
        ) else State(setOf(id), index)
    }

    /**
     * Context-menu click on row `index`: act on the whole selection when the
     * clicked row is part of it, else just the row.
     */
    fun selectedTracks(list: List<Track>, ids: Set<String>, index: Int): List<Track> {
        val clicked = list.getOrNull(index) ?: return emptyList()
        // Filtering the list keeps table order and skips ids not in the list.
        return if (clicked.id in ids) list.filter { it.id in ids }
        else listOf(clicked)
    }
}
