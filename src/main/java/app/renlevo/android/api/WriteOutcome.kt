package app.renlevo.android.api

/**
 * What happened to a write. Three outcomes, and the caller must treat
 * them differently:
 *  - [Written] — the write landed.
 *  - [PositionsUnknown] — the write landed but the resulting positions
 *    could not be confirmed. Not a failure.
 *  - [Failed] — the write did not land; [Failed.error] is the reason.
 *
 * Returned rather than thrown, so the caller handles every case
 * exhaustively at the call site.
 */
sealed interface WriteOutcome {
    /** The write failed. [error] is the typed reason. */
    data class Failed(val error: Throwable) : WriteOutcome

    /** The write landed; per-position proof was unavailable. */
    data object PositionsUnknown : WriteOutcome

    /** The write landed. */
    data object Written : WriteOutcome
}
