/*
 * Lists the album orderings with their labels, each tied to an AlbumSortMode. withoutHighestRated
 * and getOptions let callers drop HIGHEST_RATED from a choice or a list.
 */
package app.renlevo.android.model

enum class AlbumSort(
    val label: String,
    val sortType: AlbumSortMode,
) {
    NAME("Alphabetical", AlbumSortMode.ALPHABETICAL_BY_NAME),
    ARTIST("Artist", AlbumSortMode.ALPHABETICAL_BY_ARTIST),
    ARTIST_YEAR("Artist, by year", AlbumSortMode.ALPHABETICAL_BY_ARTIST_YEAR),
    RECENTLY_ADDED("Recently Added", AlbumSortMode.NEWEST),
    RECENTLY_PLAYED("Recently Played", AlbumSortMode.RECENT),
    MOST_PLAYED("Most Played", AlbumSortMode.FREQUENT),
    HIGHEST_RATED("Highest Rated", AlbumSortMode.HIGHEST_RATED),
    RELEASE_DATE("Release Date", AlbumSortMode.BY_RELEASE_DATE),
    RANDOM("Random", AlbumSortMode.RANDOM),
    STARRED("Favorited", AlbumSortMode.STARRED),
    RELEASE_DATE_OLDEST("Release Date, oldest first", AlbumSortMode.BY_RELEASE_DATE_OLDEST);

    /**
     * HIGHEST_RATED.withoutHighestRated(true) gives NAME. A false flag, or any other entry, gives
     * the entry unchanged.
     */
    fun withoutHighestRated(excludeHighestRated: Boolean): AlbumSort =
        if (excludeHighestRated && this == HIGHEST_RATED) NAME else this

    companion object {
        /**
         * Holds 10 of the 11 entries, in an order that differs from the declaration order. STARRED
         * is not here, so neither getAll nor getOptions returns it.
         */
        private val defaults = listOf(
            NAME,
            ARTIST,
            ARTIST_YEAR,
            RECENTLY_ADDED,
            RELEASE_DATE,
            RELEASE_DATE_OLDEST,
            RECENTLY_PLAYED,
            MOST_PLAYED,
            HIGHEST_RATED,
            RANDOM,
        )

        /**
         * Returns the same list object on each call.
         */
        fun getAll(): List<AlbumSort> = defaults

        fun getOptions(excludeHighestRated: Boolean): List<AlbumSort> {
            // Excluding builds a new nine-entry list. Otherwise the shared defaults list itself is
            // returned.
            return if (excludeHighestRated) getAll().filter { it != HIGHEST_RATED } else getAll()
        }
    }
}
