package app.renlevo.android.model

/**
 * Minimum-track-count threshold for library lists. Only hides items whose track count is known and
 * below the threshold (items with an unknown count are kept). [ALL] shows everything; 6 hides items
 * with fewer than 6 songs.
 */
enum class MinSongCount(val minimumSongs: Int) {
    /**
     * fromCount maps persisted values through minimumSongs, so changing these numbers changes
     * which entry a saved setting restores; unmatched values become ALL.
     */
    ALL(0),
    AT_LEAST_6(6),
    AT_LEAST_10(10);

    /** The threshold to apply, or null for [ALL]. */
    fun thresholdOrNull(): Int? = if (this == ALL) null else minimumSongs

    /**
     * Keeps the [items] whose [songCount] is unknown or at least the threshold. When no item has a
     * known count the threshold does not apply and [items] is returned as is.
     */
    fun <T> filterItems(items: List<T>, songCount: (T) -> Int?): List<T> {
        // When no item has a known count, effective() yields ALL, whose null threshold returns the
        // list unfiltered.
        val threshold = effective(this, items, songCount).thresholdOrNull() ?: return items
        // A null count keeps the item; with threshold 6, counts 5, 6 and null keep the 6 and the
        // null.
        return items.filter { item -> songCount(item)?.let { it >= threshold } ?: true }
    }

    fun filterArtists(artists: List<Artist>): List<Artist> = filterItems(artists) { it.songCount }

    companion object {
        /** The enum entry whose [minimumSongs] matches a persisted [count], defaulting to [ALL]. */
        fun fromCount(count: Int?): MinSongCount = entries.firstOrNull { it.minimumSongs == count } ?: ALL

        /** True when at least one of [items] has a known [songCount]. */
        fun <T> hasCounts(items: List<T>, songCount: (T) -> Int?): Boolean = items.any { songCount(it) != null }

        /** True when the backend reported a track count for at least one artist. */
        fun hasTrackCounts(artists: List<Artist>): Boolean = hasCounts(artists) { it.songCount }

        /**
         * Without any known count the filter can't act, so the applied threshold is treated as [ALL].
         */
        fun <T> effective(configured: MinSongCount, items: List<T>, songCount: (T) -> Int?): MinSongCount =
            if (hasCounts(items, songCount)) configured else ALL

        /** True when [items] is non-empty and [configured] would filter out every one of them. */
        fun <T> hidesEverything(configured: MinSongCount, items: List<T>, songCount: (T) -> Int?): Boolean =
            items.isNotEmpty() && configured.filterItems(items, songCount).isEmpty()
    }
}
