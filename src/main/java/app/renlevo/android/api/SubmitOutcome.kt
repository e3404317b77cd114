package app.renlevo.android.api

/**
 * What happened to a submitted report.
 *
 * The cases confirm different things:
 *  - [Created] is the only one that confirms the report was recorded.
 *  - [Queued] means the report was kept locally under a local id and has
 *    not been confirmed yet.
 *  - [Refused] means the report was not accepted; [Refused.error] carries
 *    the reason.
 */
sealed interface SubmitOutcome {
    /** Server recorded the report ([id] may be null). */
    data class Created(val id: String?) : SubmitOutcome

    /** Accepted without confirmation; kept as [localId]. */
    data class Queued(val localId: String) : SubmitOutcome

    /** The report was refused; [error] is the reason. */
    data class Refused(val error: Throwable) : SubmitOutcome
}
