/*
 * Sorts artists either by the natural order of their sort keys or by album count, most first.
 */
package app.renlevo.android.model

enum class ArtistSortOrder2 {
    /** Alphabetical by sort name. */
    ALPHABETICAL,

    /** Most albums first. */
    MOST_ALBUMS;

    companion object {
        private val DEFAULT = ALPHABETICAL
    }

    fun sortArtists(artists: List<Artist>): List<Artist> = when (this) {
        ALPHABETICAL -> artists.sortedWith(::compareSortNames)
        MOST_ALBUMS -> artists.sortedWith(AlbumCountComparator())
    }

    private fun compareSortNames(a: Artist, b: Artist): Int =
        SortKeyComparator.naturalCompare(a.sortKey, b.sortKey)

    private class AlbumCountComparator : Comparator<Artist> {
        override fun compare(a: Artist, b: Artist): Int {
            // The arguments are swapped to sort in descending order, and a missing count counts as
            // 0. sortedWith is stable, so tied artists keep their input order.
            return compareValues(b.albumCount ?: 0, a.albumCount ?: 0)
        }
    }
}
