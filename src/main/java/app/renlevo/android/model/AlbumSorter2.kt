/*
 * Reorders album lists for a given AlbumSort by chaining comparators, with the primary key first
 * and the sort key as the final tiebreak. sortAlbums pairs each album with its input index, so
 * albums that still compare equal keep their original order. Sorts that have no comparator leave
 * the list untouched.
 */
package app.renlevo.android.model

object AlbumSorter2 {
    private val sortKeyComparator =
        Comparator<Album> { left, right -> naturalCompare(left.sortKey, right.sortKey) }

    private val artistComparator =
        Comparator<Album> { left, right -> naturalCompare(left.artist, right.artist) }

    private val yearAscComparator = Comparator { left: Album, right: Album -> compareYearAsc(left, right) }

    private val yearDescComparator = Comparator { left: Album, right: Album -> compareYearDesc(left, right) }

    fun sortAlbums(
        sort: AlbumSort?,
        list: List<Album>,
    ): List<Album> {
        // A null sort returns the same list instance, unsorted.
        sort ?: return list
        // Sorts mapped to null below are not ordered here, so the input comes back as is.
        val comparator = comparatorFor(sort) ?: return list
        return list
            .withIndex()
            .sortedWith(
                Comparator { left, right ->
                    val result = comparator.compare(left.value, right.value)
                    // On a full tie the lower input index wins, so albums equal on every key stay
                    // in the order they arrived.
                    if (result != 0) return@Comparator result
                    left.index.compareTo(right.index)
                },
            ).map { it.value }
    }

    private fun comparatorFor(sort: AlbumSort): Comparator<Album>? =
        when (sort) {
            AlbumSort.NAME -> sortKeyComparator
            AlbumSort.ARTIST -> artistComparator.then(sortKeyComparator)
            AlbumSort.ARTIST_YEAR -> artistComparator.then(yearAscComparator).then(sortKeyComparator)
            AlbumSort.RELEASE_DATE -> yearDescComparator.then(sortKeyComparator)
            AlbumSort.RELEASE_DATE_OLDEST -> yearAscComparator.then(sortKeyComparator)
            AlbumSort.RECENTLY_ADDED,
            AlbumSort.RECENTLY_PLAYED,
            AlbumSort.MOST_PLAYED,
            AlbumSort.HIGHEST_RATED,
            AlbumSort.RANDOM,
            AlbumSort.STARRED,
            -> null
        }

    private fun compareYearAsc(
        left: Album,
        right: Album,
    ): Int = compareNullableYear(left.year, right.year, descending = false)

    private fun compareYearDesc(
        left: Album,
        right: Album,
    ): Int = compareNullableYear(left.year, right.year, descending = true)

    private fun compareNullableYear(
        left: Int?,
        right: Int?,
        descending: Boolean,
    ): Int =
        when {
            left == null && right == null -> 0
            // Missing years sort after known years in both directions: descending 2001, null, 1999
            // gives 2001, 1999, null.
            left == null -> 1
            right == null -> -1
            left == right -> 0
            descending -> right.compareTo(left)
            else -> left.compareTo(right)
        }
}
