package app.renlevo.android.model.historyimport

/** Whether imports can run right now, and if not, why. */
sealed interface ImportStatus {
    data object Ready : ImportStatus
    /**
     * Carries the single reason imports are blocked.
     */
    data class Unavailable(val why: UnavailableReason) : ImportStatus
}
