package app.renlevo.android.api.librarydoctor

/** One server-side play row. */
data class NavidromeServerPlay(
    val songId: String,
    val playedAtMs: Long,
    val title: String,
    val artist: String,
    val artistId: String,
    val album: String,
    val albumId: String,
    val durationSeconds: Int,
)
