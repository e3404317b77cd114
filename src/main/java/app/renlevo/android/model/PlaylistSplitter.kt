/*
 * Divides requested ids into those already present in the existing list and new ones, with both
 * lists keeping request order.
 */
package app.renlevo.android.model

object PlaylistSplitter {
    data class SplitResult(
        val requested: List<String>,
        val duplicates: List<String>,
        val fresh: List<String>
    ) {
        val hasNoFresh: Boolean get() = fresh.isEmpty()
        val hasDuplicates: Boolean get() = duplicates.isNotEmpty()
    }

    fun split(requested: List<String>, existing: List<String>): SplitResult {
        // The hash set makes each membership test constant time. A repeated requested id appears
        // in duplicates or fresh once per occurrence.
        val existingSet = existing.toHashSet()
        return SplitResult(
            requested = requested,
            duplicates = requested.filter { it in existingSet },
            fresh = requested.filter { it !in existingSet }
        )
    }
}
