package app.renlevo.android.model

/**
 * Sort types for albums in the library. The `wire` property holds each
 * type's wire value; some types share the same one.
 */
enum class AlbumSortType(val wire: String) {
    NEWEST("newest"),
    FREQUENT("frequent"),
    RECENT("recent"),
    RANDOM("random"),
    ALPHABETICAL_BY_NAME("alphabeticalByName"),
    ALPHABETICAL_BY_ARTIST("alphabeticalByArtist"),
    /**
     * Shares its wire value, so the two can be told apart only through isByArtistYear, not by
     * wire.
     */
    ALPHABETICAL_BY_ARTIST_YEAR("alphabeticalByArtist"), // Same wire value as ALPHABETICAL_BY_ARTIST
    BY_GENRE("byGenre"),
    STARRED("starred"),
    HIGHEST_RATED("highest"),
    BY_RELEASE_DATE("byYear"),        // Newest first
    BY_RELEASE_DATE_OLDEST("byYear"); // Oldest first

    /** Returns (fromYear, toYear) for the release-date types, otherwise null. */
    fun getYearRange(): Pair<Int, Int>? = when (this) {
        // fromYear above toYear orders newest first; BY_RELEASE_DATE_OLDEST sends the same wire
        // value with an ascending range.
        BY_RELEASE_DATE       -> Pair(9999, 0)
        BY_RELEASE_DATE_OLDEST -> Pair(1, 9999)
        else -> null
    }

    /** Whether this sort type is ALPHABETICAL_BY_ARTIST_YEAR. */
    fun isByArtistYear(): Boolean = this == ALPHABETICAL_BY_ARTIST_YEAR

    companion object;
}
