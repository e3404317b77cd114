package app.renlevo.android.api

/**
 * Outcome of a pending-rating flush.
 * [sent] — item IDs that were sent; [dropped] — item IDs that were dropped.
 */
data class RatingFlushOutcome(
    val sent: List<String>,
    /** True when the flush stopped while offline. */
    val stoppedOffline: Boolean,
    /** Dropped items — the caller must revert any optimistic hearts. */
    val dropped: List<String> = emptyList(),
)
