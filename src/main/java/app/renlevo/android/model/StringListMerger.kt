/*
 * Merges a primary name and extra names into one list, in input order. Blanks, names that
 * normalize to the self key, and later duplicates that normalize alike are dropped, keeping the
 * first trimmed spelling.
 */
package app.renlevo.android.model

object StringListMerger {

    fun mergeDistinctNames(
        primary: String?,
        others: List<String>,
        selfKey: String?,
    ): List<String> {
        val normalizedSelf = ArtistNames.normalize(selfKey)
        val seen = LinkedHashMap<String, String>()
        // A null primary becomes an empty string and is skipped like any blank entry.
        for (candidate in listOf(primary.orEmpty()) + others) {
            val trimmed = candidate.trim()
            if (trimmed.isEmpty()) continue
            val key = ArtistNames.normalize(trimmed)
            if (key.isEmpty() || key == normalizedSelf) continue
            seen.putIfAbsent(key, trimmed)
        }
        return seen.values.toList()
    }

    fun isNonBlank(value: String?): Boolean = !value.isNullOrBlank()
}
