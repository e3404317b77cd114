/*
 * Keeps the latest search results together with a collapsed queue of pending favorites, and
 * returns those results merged with favorites. Starred items missing from the results are fetched
 * through lookupFn. updateResults stores new results and bumps the generation. awaitResults reruns
 * the merge on the stored results and returns null if a newer update or clear happened while it
 * was suspended. filterState collects catalog rows across calls, and clear does not reset it.
 */
package app.renlevo.android.api

import app.renlevo.android.model.SearchResults

class SearchFavoritesUpdater(
    private val queueSource: () -> List<PendingFavorite>,
    private val lookupFn: suspend (List<FavoriteKey>) -> FavoriteItemCatalog,
) {
    private var results: SearchResults? = null
    private var pending: List<PendingFavorite> = emptyList()
    /**
     * Increases on each updateResults and clear call, so a slower awaitResults can tell its result
     * is stale.
     */
    private var generation: Int = 0
    private var filterState = FavoriteItemCatalog()

    fun pendingFavorites(): List<PendingFavorite> = queueSource()

    suspend fun updateResults(
        current: SearchResults,
        list: List<PendingFavorite>,
    ): SearchResults {
        generation += 1
        results = current
        filterState = filterState.withSearchResults(current)
        // Combines the caller's list with the queue source, keeping one entry per key.
        pending = pending(list + pendingFavorites())
        return fetchMissingItems(current, pending)
    }

    suspend fun awaitResults(): SearchResults? {
        val current = results ?: return null
        val request = generation
        pending = pending(pending + pendingFavorites())
        val merged = fetchMissingItems(current, pending)
        // If the generation changed during the suspended lookup, the merged result is discarded.
        return if (request == generation) merged else null
    }

    fun clear() {
        generation += 1
        results = null
        pending = emptyList()
    }

    private suspend fun fetchMissingItems(
        current: SearchResults,
        list: List<PendingFavorite>,
    ): SearchResults {
        if (list.isEmpty()) return current

        val keys = SearchFavoritesMerger
            .missingFavoriteKeys(current, list)
            .filterNot { filterState.containsItem(it) }

        if (keys.isNotEmpty()) {
            val delta = lookupFn(keys)
            filterState = filterState.mergedWith(delta)
        }

        return SearchFavoritesMerger.applyFavorites(current, list, filterState)
    }

    /**
     * Keeps one entry per key and sorts them oldest first by queuedAtMs.
     */
    private fun pending(list: List<PendingFavorite>): List<PendingFavorite> =
        SearchFavoritesMerger
            .latestByKey(list)
            .values
            .sortedWith(OldestFirstComparator())

    private class OldestFirstComparator : Comparator<PendingFavorite> {
        override fun compare(a: PendingFavorite, b: PendingFavorite): Int =
            compareValues(a.queuedAtMs, b.queuedAtMs)
    }
}
