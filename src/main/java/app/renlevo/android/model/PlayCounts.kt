package app.renlevo.android.model

/**
 * Outcome of deriving "how many of these have you played" for a playlist page.
 */
sealed interface PlayCounts {
    /** A measured answer. */
    data class Known(
        val played: Int,
        val total: Int,
    ) : PlayCounts

    /** Why an answer couldn't be derived. */
    enum class Reason { NO_PLAY_COUNTS, NO_SONGS_LISTED, ANSWERS_FROM_DEVICE }

    /**
     * playRatio is null for every Unavailable; Known(3, 4) gives 0.75 and Known(0, 0) gives null.
     */
    data class Unavailable(val reason: Reason) : PlayCounts

    /** Share of the playlist played, or null when there is no known, non-empty count. */
    val playRatio: Double?
        get() = (this as? Known)?.takeIf { it.total > 0 }?.let { it.played.toDouble() / it.total }
}
