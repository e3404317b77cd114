package app.renlevo.android.model

object DependencyPlanner {

    /**
     * Splits the ids of [waiting] into those whose dependencies do not include
     * [removedId] (deleteFiles) and those whose dependencies do (unlink).
     */
    fun partitionByDependency(
        removedId: String,
        waiting: List<Pair<String, List<String>>>,
    ): Outcome {
        val safeNow = mutableListOf<String>()
        val stillWaiting = mutableListOf<String>()
        for ((id, deps) in waiting) {
            // Exact string match only: unlike the other methods here, no id variants are compared,
            // and duplicates in waiting are kept in their order.
            if (removedId !in deps) {
                safeNow += id
            } else {
                stillWaiting += id
            }
        }
        return Outcome(deleteFiles = safeNow, unlink = stillWaiting)
    }

    /** Ids split into files to delete and ids to unlink. */
    data class Outcome(
        val deleteFiles: List<String>,
        val unlink: List<String>,
    )

    /**
     * Distinct ids listed under every key of [upstreams] that is a variant of
     * [sourceId].
     */
    fun collectDependents(sourceId: String, upstreams: Map<String, List<String>>): List<String> {
        val sourceVariants = IdNormalizer.variants(sourceId).toSet()
        /**
         * Keys are matched against every variant of the source id. distinct keeps the first
         * occurrence, so order follows map iteration and then list order.
         */
        return upstreams.filterKeys { it in sourceVariants }.values.flatten().distinct()
    }

    /**
     * Pairs each distinct dependent with [destItemId] followed by every key of
     * [upstreams] (variants of [destItemId] excluded) whose expanded ids
     * contain a variant of that dependent.
     */
    fun buildDependencyPairs(
        destItemId: String,
        dependents: List<String>,
        upstreams: Map<String, List<String>>,
    ): List<Pair<String, List<String>>> {
        val destVariants = IdNormalizer.variants(destItemId).toSet()
        val sourceToDestination = upstreams
            .filterKeys { it !in destVariants }
            .mapValues { (_, ids) -> IdNormalizer.allVariants(ids) }
        return dependents.distinct().map { itemId ->
            val variants = IdNormalizer.variants(itemId)
            val deps = sourceToDestination
                .filterValues { upstreamIds -> variants.any { it in upstreamIds } }
                .keys
            // destItemId always comes first, even when no key matches. Excluding its variants
            // above keeps it from reappearing among the keys.
            itemId to (listOf(destItemId) + deps)
        }
    }

    /**
     * Splits the distinct [removedIds] into those with no variant among the
     * expanded ids of [registry] (deleteFiles) and those with one (unlink).
     */
    fun partitionByLinks(removedIds: List<String>, registry: Map<String, List<String>>): Outcome {
        // Built once as a set, so each removed id costs one set lookup per variant.
        val survivors = registry.values
            .flatMap { IdNormalizer.allVariants(it) }.toSet()
        val deleteFiles = mutableListOf<String>()
        val unlink = mutableListOf<String>()
        // Ids are made distinct, so each appears exactly once across the two lists.
        for (id in removedIds.distinct()) {
            if (IdNormalizer.variants(id).any { it in survivors }) {
                unlink += id
            } else {
                deleteFiles += id
            }
        }
        return Outcome(deleteFiles, unlink)
    }
}
