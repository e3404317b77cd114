package app.renlevo.android.model

/** How artists are ordered in the Artists library. */
enum class ArtistSortOrder(val label: String) {
    NAME("Name A to Z"),
    NAME_DESCENDING("Name Z to A"),
    MOST_ALBUMS("Most Albums");

    /**
     * Returns [artists] sorted for this order, preserving the input's relative order on ties (a
     * stable sort). Name orders compare [Artist.sortKey] with [SortKeyComparator].
     * [MOST_ALBUMS] sorts by [Artist.albumCount] descending, a missing count counting as 0, with
     * ties ordered by sort key.
     */
    fun sortArtists(artists: List<Artist>): List<Artist> = when (this) {
        NAME -> artists.sortedWith { a, b -> SortKeyComparator.naturalCompare(a.sortKey, b.sortKey) }
        // Swapping the arguments keeps equal sort keys in input order, which reversing the sorted
        // list would not.
        NAME_DESCENDING -> artists.sortedWith { a, b -> SortKeyComparator.naturalCompare(b.sortKey, a.sortKey) }
        // A null album count sorts as 0; counts 3, null, 0 give 3 first, then the other two by
        // sort key.
        MOST_ALBUMS -> artists.sortedWith(
            compareByDescending<Artist> { it.albumCount ?: 0 }
                .thenComparator { a, b -> SortKeyComparator.naturalCompare(a.sortKey, b.sortKey) }
        )
    }
}
