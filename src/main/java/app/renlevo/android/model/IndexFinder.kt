package app.renlevo.android.model

/**
 * Small index predicates: [findFirstMissingIndex], [isNull] and [isNullOrAbove].
 */
object IndexFinder {
    /** The first index in [ids] whose id is NOT in [cachedReferencedIds]; null when [cachedReferencedIds] is empty or every id is present. */
    fun findFirstMissingIndex(cachedReferencedIds: Set<String>, ids: List<String>): Int? {
        // An empty cache returns null, so "nothing cached" looks the same to callers as "nothing
        // missing".
        if (cachedReferencedIds.isEmpty()) return null
        val missing = ids.indexOfFirst { it !in cachedReferencedIds }
        // indexOfFirst gives -1 on no match. For example, cached {a,b} with ids [a,c,b] gives 1.
        return if (missing >= 0) missing else null
    }

    /** True when [value] is null. */
    fun isNull(value: Int?): Boolean = value == null

    /** True when [value] is null or exceeds [limit]. */
    fun isNullOrAbove(value: Int?, limit: Int): Boolean = value == null || value > limit
}
