package app.renlevo.desktop.librarydoctor

sealed class RestoreOutcome {
    /** File restored (tag values or art back to the logged pre-state). */
    object Restored : RestoreOutcome()

    /**
     * Failed closed: the file no longer matches the journaled write, or the
     * entry cannot be undone, so nothing was restored.
     */
    object Conflict : RestoreOutcome()

    /**
     * Holds the exception message, or the class's simple name when the message is null.
     */
    data class Failed(val reason: String) : RestoreOutcome()
    /**
     * The entry's file lies outside the selected root.
     */
    object Skipped : RestoreOutcome()
    object Missing : RestoreOutcome()
}
