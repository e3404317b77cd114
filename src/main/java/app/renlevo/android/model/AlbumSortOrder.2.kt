package app.renlevo.android.model

/**
 * Album list sort order. YEAR sorts newest-first with null years last, then by album name;
 * ALPHABETICAL sorts A→Z by the album sort key. Both are stable; ties keep the incoming order.
 */
enum class AlbumSortOrder {
    YEAR,          // newest-first, null last
    ALPHABETICAL,  // A→Z by sort key
    ;

    /** Returns a stably-sorted copy of [albums] for this order. */
    fun sortAlbums(albums: List<Album>): List<Album> = when (this) {
        // false sorts before true, so null years go last. The MIN_VALUE substitute never decides
        // order between dated albums. Example: 2021, 2019, null.
        YEAR -> albums.sortedWith(
            compareBy<Album> { it.year == null }
                .thenByDescending { it.year ?: Int.MIN_VALUE }
                .thenComparator { a, b -> a.name.naturalCompareTo(b.name) },
        )
        // sortedWith is stable, so albums with equal keys keep their incoming order.
        ALPHABETICAL -> albums.sortedWith { a, b -> a.sortKey.naturalCompareTo(b.sortKey) }
    }

    companion object {
        val Default = YEAR
    }
}
