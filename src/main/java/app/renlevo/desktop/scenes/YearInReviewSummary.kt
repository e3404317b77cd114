package app.renlevo.desktop.scenes

/**
 * Aggregate year-in-review numbers.
 */
data class YearInReviewSummary(
    val year: Int,
    val topArtistName: String? = null,
    val topArtistPlayCount: Int? = null,
    val topTrackTitle: String? = null,
    val topTrackArtist: String? = null,
    val topTrackPlayCount: Int? = null,
    val totalListeningMinutes: Int = 0,
    val totalUniqueTracks: Int = 0,
    val totalUniqueArtists: Int = 0,
    /** Top artist's cover art id, if any. */
    val topArtistCoverArtId: String? = null,
    /** Top track's cover art id, if any. */
    val topTrackCoverArtId: String? = null,
    /** Whether the numbers came from the server (true) or were computed locally (false). */
    val fromServer: Boolean = false,
) {
    /**
     * Play counts and unique totals are not checked, so a summary with only those set still has no
     * data.
     */
    val hasNoData: Boolean get() = topArtistName == null && topTrackTitle == null && totalListeningMinutes == 0
}
