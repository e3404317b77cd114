package app.renlevo.android.api

/**
 * Outcome of one batch rating, split by what happened to each id.
 */
data class BatchRatingResult(
    /** Applied immediately. */
    val rated: List<String>,
    /** Not applied yet: waiting to be sent later. */
    val waiting: List<String>,
    /** Refused. */
    val refused: List<String>,
) {
    enum class RatingStatus { RATED, CLEARED, QUEUED, REFUSED }

    /**
     * Pick the status word + count for the result: refused first, then
     * queued, else cleared or rated depending on [cleared].
     */
    fun resolveStatus(cleared: Boolean): Pair<RatingStatus, Int> = when {
        // Only the highest-priority non-empty list is counted: refused, then waiting, then rated.
        // The cleared flag matters only when both others are empty.
        refused.isNotEmpty() -> RatingStatus.REFUSED to refused.size
        waiting.isNotEmpty() -> RatingStatus.QUEUED to waiting.size
        cleared -> RatingStatus.CLEARED to rated.size
        else -> RatingStatus.RATED to rated.size
    }
}
