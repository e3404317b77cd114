package app.renlevo.android.api.enrich

/**
 * One similar-track result; artist and track are required, only the image may be null.
 */
data class LastFMSimilarTrack(
    /** Artist name of the similar track. */
    val artist: String,
    /** Track title of the similar track. */
    val track: String,
    /** Optional cover art URL. May be null when unavailable. */
    val imageUrl: String?,
)
