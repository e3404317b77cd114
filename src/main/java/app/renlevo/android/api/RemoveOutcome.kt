package app.renlevo.android.api

/** Outcome of removing tracks from a playlist. */
sealed interface RemoveOutcome {
    data object AlreadyGone : RemoveOutcome

    /**
     * Holds the thrown error rather than a message string.
     */
    data class Failed(val error: Throwable) : RemoveOutcome

    data object PositionsUnknown : RemoveOutcome

    data object Removed : RemoveOutcome
}
