package app.renlevo.android.model

/**
 * Genre collection helpers.
 */
object GenreCollector {
    /** Blank/None filtering + case-insensitive de-duplication, preserving order. */
    fun dedupeGenres(values: List<String>): List<String> {
        val seen = HashSet<String>()
        val out = ArrayList<String>(values.size)
        for (raw in values) {
            val genre = GenreMatcher.normalize(raw) ?: continue
            // The first spelling wins: "Rock" followed by "rock" keeps "Rock".
            if (seen.add(genre.lowercase())) out += genre
        }
        return out
    }

    /** Deduped genres of one track, or its single genre field when there are none. */
    fun genresOf(track: Track): List<String> =
        dedupeGenres(track.genres).ifEmpty {
            // The single genre field is used only when the list is empty after cleanup.
            listOfNotNull(GenreMatcher.normalize(track.genre))
        }

    /** Deduped [genres], or [fallback] when none remain. */
    fun genresOrFallback(fallback: List<String>, genres: List<String>): List<String> =
        dedupeGenres(genres).ifEmpty { fallback }
}
