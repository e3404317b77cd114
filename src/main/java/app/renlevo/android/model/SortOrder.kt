/*
 * Orders a list of Track by one of six modes. sortTracks returns the reordered tracks, and
 * sortWithIndex returns each track paired with its position in the input. Text keys are compared
 * through compareSortKeys. sortWithIndex ends every comparator with the original index, so tracks
 * with equal keys keep their input order. Both methods apply the same keys in the same order for
 * each mode.
 */
package app.renlevo.android.model

import kotlin.collections.IndexedValue

enum class SortOrder(val label: String) {
    DEFAULT("Default Order"),
    REVERSE("Reverse Order"),
    TITLE("Title"),
    ARTIST("Artist"),
    ALBUM("Album"),
    DATE_ADDED("Date Added");

    fun sortTracks(tracks: List<Track>): List<Track> = when (this) {
        DEFAULT -> tracks
        REVERSE -> tracks.reversed()
        TITLE -> tracks.sortedWith { a, b -> compareSortKeys(a.title, b.title) }
        ARTIST -> tracks.sortedWith(
            Comparator<Track> { a, b -> compareSortKeys(a.artist, b.artist) }
                .thenComparator { a, b -> compareSortKeys(a.title, b.title) }
        )
        // A missing disc number counts as disc 1 and a missing track number as 0, so an untagged
        // track on the same album comes before track 1 of disc 1.
        ALBUM -> tracks.sortedWith(
            Comparator<Track> { a, b -> compareSortKeys(a.album, b.album) }
                .thenBy { it.discNumber ?: 1 }
                .thenBy { it.trackNumber ?: 0 }
                .thenComparator { a, b -> compareSortKeys(a.title, b.title) }
        )
        // Newest first by starredAt, falling back to created and then to an empty string. The
        // values are compared as strings, not parsed dates, and undated tracks come last because
        // the empty string sorts lowest.
        DATE_ADDED -> tracks.sortedWith(
            compareByDescending<Track> { it.starredAt ?: it.created ?: "" }
                .thenComparator { a, b -> compareSortKeys(a.title, b.title) }
        )
    }

    fun sortWithIndex(tracks: List<Track>): List<IndexedValue<Track>> {
        val indexed = tracks.withIndex().toList()
        return when (this) {
            DEFAULT -> indexed
            REVERSE -> indexed.reversed()
            TITLE -> indexed.sortedWith(
                Comparator<IndexedValue<Track>> { a, b -> compareSortKeys(a.value.title, b.value.title) }
                    .thenBy { it.index }
            )
            ARTIST -> indexed.sortedWith(
                Comparator<IndexedValue<Track>> { a, b -> compareSortKeys(a.value.artist, b.value.artist) }
                    .thenComparator { a, b -> compareSortKeys(a.value.title, b.value.title) }
                    .thenBy { it.index }
            )
            ALBUM -> indexed.sortedWith(
                Comparator<IndexedValue<Track>> { a, b -> compareSortKeys(a.value.album, b.value.album) }
                    .thenBy { it.value.discNumber ?: 1 }
                    .thenBy { it.value.trackNumber ?: 0 }
                    .thenComparator { a, b -> compareSortKeys(a.value.title, b.value.title) }
                    .thenBy { it.index }
            )
            DATE_ADDED -> indexed.sortedWith(
                compareByDescending<IndexedValue<Track>> { it.value.starredAt ?: it.value.created ?: "" }
                    .thenComparator { a, b -> compareSortKeys(a.value.title, b.value.title) }
                    .thenBy { it.index }
            )
        }
    }
}

/**
 * Every text key in both methods goes through this function, so changing it changes all title,
 * artist and album ordering.
 */
private fun compareSortKeys(a: String?, b: String?): Int = naturalCompare(a, b)
