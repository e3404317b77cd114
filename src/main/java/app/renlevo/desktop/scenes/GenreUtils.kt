package app.renlevo.desktop.scenes

import app.renlevo.android.model.Genre
import app.renlevo.android.model.GenreSortOrder

/** Pure helpers for genre lists. */
public object GenreUtils {

    /**
     * Sorts [genres] by [sortOrder], then applies a case-insensitive
     * substring match on genre name. Empty / blank query returns the
     * sorted list unfiltered.
     */
    public fun filterGenres(
        genres: List<Genre>,
        query: String,
        sortOrder: GenreSortOrder,
    ): List<Genre> {
        // Sorting happens before filtering, so the filtered result keeps the chosen order.
        val sorted = GenreSortOrder.sort(genres, sortOrder)
        // A whitespace-only query counts as empty.
        val normalized = query.trim()
        if (normalized.isEmpty()) return sorted
        return sorted.filter { it.name.contains(normalized, ignoreCase = true) }
    }

    /** "1 song" / "523 songs" / null when no value. */
    public fun songCountLabel(count: Int?): String? = count?.let {
        // Thousands grouping follows the default locale, e.g. 1234 gives "1,234 songs"; 0 gives "0
        // songs".
        if (it == 1) "1 song" else "%,d songs".format(it)
    }

    /** "1 album" / "23 albums" / null when no value. */
    public fun albumCountLabel(count: Int?): String? = count?.let {
        if (it == 1) "1 album" else "%,d albums".format(it)
    }
}
