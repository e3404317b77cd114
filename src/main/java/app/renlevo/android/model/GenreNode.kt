package app.renlevo.android.model

/**
 * A node in the genre tree with its album and song totals. A node without a [genre] of its own
 * is a top-level grouping.
 */
data class GenreNode(
    val name: String,
    val path: String,
    val genre: Genre?,
    val children: List<GenreNode>,
    val albumCount: Int,
    val songCount: Int,
) {
    /**
     * Read from genre each time, so it can never disagree with it.
     */
    val isTopLevel: Boolean
        get() = genre == null
}
