/*
 * Builds genre filter banner state from an AlbumGroup through two factories, each returning null
 * for a group without a genre. The private filtering flag drives both the label and the counts, so
 * callers read only derived values.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.AlbumGroup

// A genre filter banner with its toggle between the genre-only and the full list.
data class GenreFilterStrip(
    val genre: String,
    private val isFiltering: Boolean,
    val canToggle: Boolean,
    private val matchingCount: Int,
    private val totalCount: Int,
    private val showAllTitle: String,
    val onToggle: () -> Unit,
) {
    /**
     * While filtering, the button offers the factory's show-all title; otherwise it offers the
     * genre-only view, e.g. "Show Only Jazz".
     */
    val toggleLabel: String
        get() = if (isFiltering) showAllTitle else "Show Only $genre"

    /**
     * Counts are exposed only while filtering, as matching to total, and are null otherwise.
     */
    val counts: Pair<Int, Int>?
        get() = if (isFiltering) matchingCount to totalCount else null

    companion object {
        fun forFullAlbum(group: AlbumGroup<*>, onToggle: () -> Unit): GenreFilterStrip? {
            val genre = group.genre ?: return null
            if (!group.canFilter) return null
            return GenreFilterStrip(
                genre = genre,
                isFiltering = group.isFiltering,
                canToggle = true,
                matchingCount = group.matchingCount,
                totalCount = group.totalCount,
                showAllTitle = "Show Full Album",
                onToggle = onToggle,
            )
        }

        fun forAlbums(group: AlbumGroup<*>, onToggle: () -> Unit): GenreFilterStrip? {
            val genre = group.genre ?: return null
            // Unlike forFullAlbum, this needs a single-genre group and lets canFilter decide
            // whether the toggle is enabled.
            if (!group.isSingleGenre) return null
            return GenreFilterStrip(
                genre = genre,
                isFiltering = group.isFiltering,
                canToggle = group.canFilter,
                matchingCount = group.matchingCount,
                totalCount = group.totalCount,
                showAllTitle = "Show All Albums",
                onToggle = onToggle,
            )
        }
    }
}
