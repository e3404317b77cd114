package app.renlevo.android.api.librarydoctor

/** A track with its server-reported play count. */
data class NavidromePlayCountRow(
    val id: String,
    val name: String,
    val artist: String?,
    val albumId: String?,
    val playCount: Int,
)
