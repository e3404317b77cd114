package app.renlevo.android.model

/**
 * failureReason is recomputed from asked on every read, and answeredBy never affects it.
 */
data class PlayHistoryMixOutcome(
    val tracks: List<Track>,
    val answeredBy: PlayHistoryMixSource?,
    val asked: List<PlayHistoryMixSource>,
) {
    /** Why the mix came back empty, or null when it has tracks. */
    val failureReason: ScrobbleSource?
        get() = if (tracks.isEmpty()) PlaySourceFetcher.resolveStatus(asked) else null
}
