package app.renlevo.android.model

import java.util.concurrent.CancellationException

/**
 * TrackPageLoader – loads tracks from a page source and, if accepted, a query source,
 * merges them without duplicate IDs up to the limit and hands them on with (limit/4) as max. pages.
 */
object TrackPageLoader {
    /**
     * Integer division with a floor of one. For example, limit 50 gives 12 and limit 3 gives 1.
     */
    fun maxPagesFor(limit: Int): Int = (limit / 4).coerceAtLeast(1)

    /**
     * The query source is consulted only for a non-empty query, and only when the unique,
     * unsnoozed page tracks number at most maxPagesFor(limit).
     */
    fun canAcceptPage(accumulated: List<Track>, pageQuery: String, limit: Int): Boolean =
        accumulated.mergeUnique(emptyList(), limit).size <= maxPagesFor(limit) && pageQuery.isNotEmpty()

    suspend fun loadTracks(
        query: String,
        fetchPage: suspend (limit: Int) -> List<Track>,
        fetchByQuery: suspend (query: String, limit: Int) -> List<Track>,
        limit: Int = 50,
        excludedIds: Set<String>? = null,
        fetchFiltered: (suspend (String, Int) -> List<Track>)? = null,
    ): List<Track> {
        val page = runSafely { fetchPage(limit) }
        val result = TrackFilter.filterExcluded(page, excludedIds)
        val filtered = if (canAcceptPage(result, query, limit)) {
            val byQuery = runSafely { fetchByQuery(query, limit) }
            TrackFilter.filterExcluded(byQuery, excludedIds)
        } else {
            emptyList()
        }
        val merged = result.mergeUnique(filtered, limit)
        val maxPages = maxPagesFor(limit)
        return TrackFilter.collectTracks(merged, limit, maxPages, null, fetchFiltered)
    }

    // Any failure except cancellation yields an empty list.
    private suspend fun runSafely(block: suspend () -> List<Track>): List<Track> {
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun List<Track>.mergeUnique(other: List<Track>, limit: Int): List<Track> {
        val ids = HashSet<String>()
        val out = ArrayList<Track>()
        // Snoozed tracks are removed before deduplication. The receiver's tracks come before
        // other's, so on a duplicate ID the first occurrence wins. Output stops at limit.
        for (t in SessionHolder.instance.empty.filterSnoozed(this + other)) {
            if (out.size >= limit) break
            if (ids.add(t.id)) out.add(t)
        }
        return out
    }
}
