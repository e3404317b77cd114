package app.renlevo.android.model

/** Result of the most recent search for the current destination + stop count. */
sealed interface SearchOutcome {
    data object None : SearchOutcome
    /**
     * Set while find is suspended; replaced on completion or cancellation.
     */
    data object Finding : SearchOutcome
    data class Found(val path: List<Track>) : SearchOutcome
    data object NoPath : SearchOutcome
    data object Failed : SearchOutcome
}
