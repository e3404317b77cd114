package app.renlevo.android.api.enrich

/**
 * Unlike LastFmPlay, playedAtMs is required here and artist may be null.
 */
data class LastFmScrobble(
    val title: String,
    val artist: String?,
    val album: String?,
    val playedAtMs: Long,
    val imageUrl: String?,
)
