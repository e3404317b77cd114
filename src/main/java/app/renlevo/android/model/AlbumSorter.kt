/*
 * Orders album, artist and track lists for display: each album sort type picks one of the private
 * comparators below and chains the natural-order sort key after it, so ties still come out in a
 * readable order. The sorting calls shown return new lists and leave the input unchanged, and the
 * window helpers return an empty list instead of throwing on bad counts or offsets.
 */
package app.renlevo.android.model

object AlbumSorter {
    private val bySortKey = Comparator<Album> { a, b -> NaturalOrder.naturalCompare(a.sortKey, b.sortKey) }

    fun sortAlbums(list: List<Album>, sortType: AlbumSortType): List<Album> {
        return when (sortType) {
            AlbumSortType.NEWEST -> list.sortedWith(CreatedDateComparator().then(bySortKey))
            AlbumSortType.RECENT,
            AlbumSortType.FREQUENT -> list.sortedWith(PlayCountComparator().then(bySortKey))
            AlbumSortType.RANDOM -> list.shuffled()
            AlbumSortType.BY_RELEASE_DATE -> list.sortedWith(ReleaseDateComparator().then(bySortKey))
            // SortableDateComparator forces year to be non-null when sortableDate is missing, so
            // the filter first drops albums that have neither; it also drops keys of 0 or below,
            // such as an album whose only date is year 0.
            AlbumSortType.BY_RELEASE_DATE_OLDEST ->
                list
                    .filter { (it.sortableDate ?: (it.year?.times(10_000) ?: 0)) > 0 }
                    .sortedWith(SortableDateComparator().then(bySortKey))
            AlbumSortType.HIGHEST_RATED -> list.sortedWith(UserRatingComparator().then(bySortKey))
            AlbumSortType.ALPHABETICAL_BY_ARTIST -> list.sortedWith(Comparator<Album> { a, b -> NaturalOrder.naturalCompare(a.artist, b.artist) }.then(bySortKey))
            AlbumSortType.ALPHABETICAL_BY_ARTIST_YEAR -> AlbumGrouper.sortByArtistAndGroup(list.sortedWith(bySortKey))
            AlbumSortType.ALPHABETICAL_BY_NAME, AlbumSortType.STARRED, AlbumSortType.BY_GENRE -> list.sortedWith(bySortKey)
        }
    }

    fun sortArtists(list: List<Artist>): List<Artist> =
        list.sortedWith(Comparator { a, b -> NaturalOrder.naturalCompare(a.sortKey, b.sortKey) })

    fun pickRandomTracks(list: List<Track>, count: Int): List<Track> {
        if (count <= 0) return emptyList()
        return list.shuffled().take(count)
    }

    fun <T> subListWindow(list: List<T>, count: Int, start: Int): List<T> {
        if (start < 0 || start >= list.size || count <= 0) return emptyList()
        // The end index is clamped to the size: with size 10, start 8 and count 5 the result holds
        // elements 8 and 9. The result is a subList view backed by the input list.
        return list.subList(start, minOf(list.size, start + count))
    }

    private class CreatedDateComparator : Comparator<Album> {
        override fun compare(a: Album, b: Album): Int {
            val lhs = b.created ?: ""
            val rhs = a.created ?: ""
            return lhs.compareTo(rhs)
        }
    }

    private class PlayCountComparator : Comparator<Album> {
        override fun compare(a: Album, b: Album): Int {
            val lhs = b.playCount ?: 0
            val rhs = a.playCount ?: 0
            return lhs.compareTo(rhs)
        }
    }

    private class ReleaseDateComparator : Comparator<Album> {
        override fun compare(a: Album, b: Album): Int {
            // The key is sortableDate, or else year times 10,000, so 1999 becomes 19990000; albums
            // with neither get Int.MIN_VALUE and sort last, because b is compared to a for
            // descending order.
            fun releaseKey(album: Album): Int {
                val sortable = album.sortableDate ?: album.year?.times(10_000)
                return sortable ?: Int.MIN_VALUE
            }
            return releaseKey(b).compareTo(releaseKey(a))
        }
    }

    private class SortableDateComparator : Comparator<Album> {
        override fun compare(a: Album, b: Album): Int {
            val dateA = a.sortableDate ?: a.year!! * 10_000
            val dateB = b.sortableDate ?: b.year!! * 10_000
            return dateA.compareTo(dateB)
        }
    }

    private class UserRatingComparator : Comparator<Album> {
        override fun compare(a: Album, b: Album): Int {
            val ratingA = b.userRating ?: 0
            val ratingB = a.userRating ?: 0
            return ratingA.compareTo(ratingB)
        }
    }
}
