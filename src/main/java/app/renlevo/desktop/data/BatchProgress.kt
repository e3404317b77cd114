package app.renlevo.desktop.data

/**
 * Progress of a batch download. [currentTitle] is the file in flight, [lastFailure] the most
 * recent error, and [tracks] the per-track states.
 */
data class BatchProgress(
    val title: String,
    val total: Int,
    val completed: Int,
    val failed: Int,
    val coverArtId: String? = null,
    val currentTitle: String? = null,
    val lastFailure: String? = null,
    val tracks: List<BatchTrack> = emptyList(),
) {
    /**
     * Failed tracks count toward finishing, so a zero total is finished at once.
     */
    val isFinished get() = completed + failed >= total
    /**
     * A zero total yields 0.0 instead of dividing by zero; 3 done plus 1 failed of 8 gives 0.5.
     */
    val progress get() = if (total > 0) (completed + failed).toDouble() / total else 0.0
}
