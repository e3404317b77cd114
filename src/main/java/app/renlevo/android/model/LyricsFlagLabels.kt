package app.renlevo.android.model

/** Labels for the Flag Lyrics toggle. */
object LyricsFlagLabels {
    /**
     * Label describes the action pressing the toggle will perform, not the current persisted state.
     */
    fun label(flagged: Boolean): String {
        // Pass the current state; true yields the unflag action.
        return if (flagged) "Unflag Lyrics" else "Flag Lyrics"
    }
}
