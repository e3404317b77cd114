/*
 * Orders and filters album tag values for display, with each mode keyed by the string settings
 * store. sort returns a new sorted list, filterByQuery narrows by case-insensitive substring, and
 * fromRaw maps a saved string back to a mode.
 */
package app.renlevo.android.model

/**
 * Sort modes for lists of album tag values.
 */
enum class SortMode(val raw: String) {
    MOST_ALBUMS("mostAlbums"),
    ALPHABETICAL("alphabetical");

    /** The name the settings keep ([raw]). */
    val value: String get() = raw

    fun sort(values: List<AlbumTagValue>): List<AlbumTagValue> = when (this) {
        // Higher album counts come first, so counts 5 and 2 put 5 first; equal counts fall back to
        // name order.
        MOST_ALBUMS -> values.sortedWith { a, b ->
            if (a.albumCount != b.albumCount) b.albumCount.compareTo(a.albumCount)
            else ArtistIndexBuilder.compareNames(a.value, b.value)
        }
        ALPHABETICAL -> values.sortedWith { a, b ->
            ArtistIndexBuilder.compareNames(a.value, b.value)
        }
    }

    companion object {
        /**
         * A null or unmatched string yields fallback.
         */
        fun fromRaw(raw: String?, fallback: SortMode): SortMode =
            entries.firstOrNull { it.raw == raw } ?: fallback

        fun filterByQuery(values: List<AlbumTagValue>, query: String): List<AlbumTagValue> {
            val q = query.trim().lowercase()
            // A blank or whitespace-only query returns the input list itself, unfiltered.
            if (q.isEmpty()) return values
            return values.filter { it.value.lowercase().contains(q) }
        }
    }
}
