package app.renlevo.android.model

/**
 * A column-visibility state machine. Holds the desired `open` intent plus a one-shot
 * [ColumnState.reopenedOverSqueeze] override, and maps a tap to the right action
 * ([resolveAction]). It only owns the decisions; the squeezed signal is passed in by the caller.
 */
object ColumnStateMachine {

    /** Desired visibility of one column plus the one-shot reopen-over-squeeze override. */
    data class ColumnState(val open: Boolean = true, val reopenedOverSqueeze: Boolean = false) {
        override fun toString(): String = "State(open=$open, reopenedOverSqueeze=$reopenedOverSqueeze)"
    }

    /**
     * What a tap on a column toggle should do. [CLOSE] collapses it; [OPEN] opens a closed column;
     * [REOPEN_COLLAPSED_COLUMN] is the case where the column is already open but collapsed by a
     * squeeze, so flipping its `open` flag alone would change nothing.
     */
    enum class ColumnAction { CLOSE, OPEN, REOPEN_COLLAPSED_COLUMN }

    /**
     * Map a tap on a column to its [ColumnAction]. [collapsed] is whether the column is currently
     * collapsed despite open=true; only an explicit `true` counts.
     */
    fun resolveAction(open: Boolean, collapsed: Boolean?): ColumnAction = when {
        // A closed column always opens whatever collapsed says; a null collapsed falls through to
        // CLOSE.
        !open -> ColumnAction.OPEN
        collapsed == true -> ColumnAction.REOPEN_COLLAPSED_COLUMN
        else -> ColumnAction.CLOSE
    }

    /**
     * Whether the column is effectively shown: it must be open, and when [squeezed] it must carry
     * the one-shot reopen-over-squeeze override.
     */
    fun isEffectivelyOpen(state: ColumnState, squeezed: Boolean): Boolean =
        state.open && (!squeezed || state.reopenedOverSqueeze)

    /**
     * Apply a tap on a column to its [ColumnState]. The [ColumnAction.REOPEN_COLLAPSED_COLUMN]
     * branch is reached when the column is open but [isEffectivelyOpen] is false, which only
     * happens while [squeezed].
     */
    fun transition(state: ColumnState, squeezed: Boolean): ColumnState {
        // True only when open, squeezed and without the override.
        val collapsed = state.open && !isEffectivelyOpen(state, squeezed)
        // Under a squeeze, (open, false) taps to (open, true), then to (closed, false), then back
        // to (open, true), so the column shows each time it opens.
        return when (resolveAction(state.open, collapsed)) {
            // Closing drops the override, so a later open depends on the squeeze at that moment
            // alone.
            ColumnAction.CLOSE -> ColumnState(open = false, reopenedOverSqueeze = false)
            // The override is set only when the column opens into a squeeze.
            ColumnAction.OPEN -> ColumnState(open = true, reopenedOverSqueeze = squeezed)
            ColumnAction.REOPEN_COLLAPSED_COLUMN -> ColumnState(open = true, reopenedOverSqueeze = true)
        }
    }

    /**
     * The [ColumnState] with the one-shot [ColumnState.reopenedOverSqueeze] override dropped once the
     * column is no longer squeezed, so it becomes shrinkable again on a later resize.
     */
    fun clearReopen(state: ColumnState, squeezed: Boolean): ColumnState =
        if (squeezed || !state.reopenedOverSqueeze) state else state.copy(reopenedOverSqueeze = false)
}
