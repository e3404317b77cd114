package app.renlevo.desktop

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

object RequestBatcher {

    // ── Data types ──────────────────────────────────────────────────────────────

    /**
     * A single request that needs to be fired.
     * [seed]  — the item to query with.
     * [limit] — how many results to ask for on this request.
     */
    data class Request<T>(val seed: T, val limit: Int)
    typealias Request2<T> = Request<T>

    // ── Request building ─────────────────────────────────────────────────────────

    /**
     * Builds the list of requests to fire from the seed pool.
     *
     * Priority order (first match wins):
     *   1. **Multi** – one request per source, up to [desktopFetch] sources.
     *   2. **Single** – one request for the first source, capped by [dynamicSingle].
     *   3. Otherwise no requests.
     *
     * @param sources       available items to build requests from.
     * @param canDesktop    whether a single request is allowed.
     * @param useMulti      whether to build one request per source.
     * @param dynamicSingle max results for the single request.
     * @param desktopFetch  how many sources to build requests from in Multi mode.
     * @param dynamicMulti  max results per individual request in Multi mode.
     */
    fun <T> buildRequests(
        sources: List<T>,
        canDesktop: Boolean,
        useMulti: Boolean,
        dynamicSingle: Int,
        desktopFetch: Int,
        dynamicMulti: Int
    ): List<Request<T>> {
        /**
         * useMulti is checked first, so it wins even when canDesktop is true. With 5 sources,
         * desktopFetch 3 and dynamicMulti 10, this yields 3 requests of limit 10. Empty sources
         * give an empty list, and a negative desktopFetch makes take throw.
         */
        return when {
            // ── Multi mode ──
            // Fire `desktopFetch` independent requests, each asking for `dynamicMulti` results.
            useMulti -> sources.take(desktopFetch).map { source ->
                Request(seed = source, limit = dynamicMulti)
            }

            // ── Single mode — one request hitting `dynamicSingle` ──
            canDesktop -> sources.take(1).map { source ->
                Request(seed = source, limit = dynamicSingle)
            }

            else -> emptyList()
        }
    }

    // ── Execution ─────────────────────────────────────────────────────────────────

    /**
     * Fires all [batchResults] in parallel, returning one result list per request.
     * A request that fails yields an empty list.
     *
     * @param batchResults the list built by [buildRequests].
     * @param fetchFn    the call to make: (seed, limit) → List<R>.
     */
    suspend fun <T, R> fetchAll(
        batchResults: List<Request<T>>,
        fetchFn: suspend (seed: T, limit: Int) -> List<R>
    ): List<List<R>> = coroutineScope {
        // Results keep the order of requests, not completion order.
        batchResults.map { req ->
            async {
                // Any exception from fetchFn becomes an empty list here, so one failing request
                // never cancels its siblings through coroutineScope and awaitAll never throws
                // because of a fetch error.
                runCatching { fetchFn(req.seed, req.limit) }
                    .getOrDefault(emptyList())
            }
        }.awaitAll()
    }
}
