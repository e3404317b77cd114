package app.renlevo.android.model

/**
 * A page of album rows from Navidrome.
 */
data class NavidromeAlbumPage(
    val rows: List<NavidromeAlbumRow>,
    /** Number of rows sent for this page. */
    val rowsSent: Int
)
