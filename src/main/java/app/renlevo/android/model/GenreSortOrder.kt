/*
 * Sorts genre lists by song count or by name, each order backed by a private comparator handed to
 * sortedWith. Most-songs order puts larger counts first and breaks ties by case-insensitive name;
 * alphabetical order compares names case-insensitively only.
 */
package app.renlevo.android.model

/** Sort order for genre lists. */
enum class GenreSortOrder(val label: String) {
    MOST_SONGS("Most Songs"),
    ALPHABETICAL("Alphabetical");

    companion object {
        val DEFAULT_ORDER = MOST_SONGS

        fun sort(genres: List<Genre>, order: GenreSortOrder): List<Genre> =
            when (order) {
                MOST_SONGS -> genres.sortedWith(
                    MostSongsComparator(
                        SongCountComparator(),
                        String.CASE_INSENSITIVE_ORDER,
                    ),
                )
                ALPHABETICAL -> genres.sortedWith(
                    AlphabeticalGenreComparator(String.CASE_INSENSITIVE_ORDER),
                )
            }

        /**
         * The name comparison runs only when song counts compare equal; two genres with 12 songs
         * each fall back to name order.
         */
        private class MostSongsComparator(
            private val bySongCount: Comparator<Genre>,
            private val byName: Comparator<String>,
        ) : Comparator<Genre> {
            override fun compare(a: Genre, b: Genre): Int =
                bySongCount.compare(a, b).takeIf { it != 0 }
                    ?: byName.compare(a.name, b.name)
        }

        private class SongCountComparator : Comparator<Genre> {
            /**
             * b comes first so larger counts sort first; a null count compares as 0.
             */
            override fun compare(a: Genre, b: Genre): Int =
                compareValues(b.songCount ?: 0, a.songCount ?: 0)
        }

        private class AlphabeticalGenreComparator(
            private val comparator: Comparator<String>,
        ) : Comparator<Genre> {
            override fun compare(a: Genre, b: Genre): Int =
                comparator.compare(a.name, b.name)
        }
    }
}
