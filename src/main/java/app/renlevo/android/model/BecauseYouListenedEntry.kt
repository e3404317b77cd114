package app.renlevo.android.model

/**
 * A track that was played: its id, title, artist, play time and artist id.
 */
data class BecauseYouListenedEntry(
    val trackId: String?,
    val title: String,
    val artist: String?,
    val playedAtMs: Long,
    val artistId: String? = null,
)
