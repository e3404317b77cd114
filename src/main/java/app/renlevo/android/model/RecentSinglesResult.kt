package app.renlevo.android.model

/**
 * The outcome of a scan for recent singles; [status] is derived from the
 * same data, so the songs shown and the message about them cannot disagree.
 */
data class RecentSinglesResult(
    val releases: List<Album>,
    val tracks: List<Track>,
    val scannedReleases: Int,
    /** Whether the scan stopped at its limit. */
    val reachedScanLimit: Boolean,
    /** Releases that could not be read. */
    val failedReleases: Int,
) {
    val status: RecentSinglesStatus
        get() = when {
            // Any track wins over failures, so a partly failed scan still reports TRACKS.
            tracks.isNotEmpty() -> RecentSinglesStatus.TRACKS
            // NOTHING_COULD_BE_READ needs no tracks and at least one failed release.
            failedReleases > 0 -> RecentSinglesStatus.NOTHING_COULD_BE_READ
            else -> RecentSinglesStatus.NO_SINGLES
        }
}
