package app.renlevo.android.model

/**
 * A cache of starred listings kept across calls: [cache] answers a stored listing for [key] or
 * runs [load] and keeps its result. A load past its deadline ends in StarredTimeoutException.
 */
interface DurableCache {
    suspend fun cache(key: String, load: suspend () -> SearchResults): SearchResults
}
