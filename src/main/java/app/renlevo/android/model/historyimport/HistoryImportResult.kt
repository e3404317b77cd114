package app.renlevo.android.model.historyimport

/** Counts + outcome of one import pass. */
data class HistoryImportResult(
    val playsAdded: Int = 0,
    val songsLiked: Int = 0,
    val albumsLiked: Int = 0,
    val artistsLiked: Int = 0,
    val playlistsCreated: Int = 0,
    val cancelled: Boolean = false,
    val failed: Boolean = false,
    val playsRefused: UnavailableReason? = null,
) {
    /** Sum of liked songs, albums and artists. */
    val totalLikes: Int get() = songsLiked + albumsLiked + artistsLiked
}
