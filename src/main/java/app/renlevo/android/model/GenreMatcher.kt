/*
 * Compares genre labels after trimming, treating blank labels and "None" as missing, and matches
 * case-insensitively against a track's or album's genre list.
 */
package app.renlevo.android.model

/**
 * Genre label matching that treats "None" and blank labels as missing.
 */
object GenreMatcher {
    fun normalize(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() && it != "None" }

    fun containsGenre(values: List<String>, target: String): Boolean {
        val normalizedTarget = normalize(target) ?: return false
        // Entries that normalize to null never match, because the target is non-null.
        return values.any { normalize(it).equals(normalizedTarget, ignoreCase = true) }
    }

    fun trackHasGenre(track: Track, genre: String): Boolean =
        containsGenre(track.genresList, genre)

    fun albumHasGenre(album: Album, genre: String): Boolean =
        containsGenre(album.genresList, genre)
}
