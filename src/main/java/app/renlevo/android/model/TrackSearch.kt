package app.renlevo.android.model

import java.text.Normalizer

/**
 * Shared, pure normalization/filter helpers for track lists. Case/diacritic-insensitive,
 * whitespace-token matching. A blank query returns the list unchanged.
 */
object TrackSearch {
    /** Title + artist + album are all searched; whitespace-separated tokens are ANDed. */
    fun filterTracks(query: String, tracks: List<IndexedValue<Track>>): List<IndexedValue<Track>> {
        val tokens = tokenize(query)
        // A blank or whitespace-only query yields no tokens, so the same list comes back
        // unfiltered.
        if (tokens.isEmpty()) return tracks
        return tracks.filter { iv ->
            val fields = listOf(iv.value.title, SeedBuilder.artistDisplay(iv.value), iv.value.album.orEmpty())
                .map { normalize(it) }
            // Each token must match some field, but tokens may match different fields: "cafe live"
            // matches title "Café" with album "Live".
            tokens.all { token -> fields.any { it.contains(token) } }
        }
    }

    /** True when the query has any non-whitespace text. */
    fun hasText(query: String): Boolean = query.isNotBlank()

    /** True when the text was ended with Enter: its last character is a line break. */
    fun isComplete(query: String): Boolean = query.endsWith("\n")

    /**
     * Leading whitespace makes split yield an empty first element, which the filter drops.
     */
    private fun tokenize(query: String): List<String> =
        query.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { normalize(it) }

    /** Case- and diacritic-insensitive: decompose, strip combining marks, lowercase. */
    private fun normalize(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
}
