package app.renlevo.android.api

import app.renlevo.android.api.enrich.LastFmSimilarTrack
import app.renlevo.android.model.SearchResults
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element that holds request caches shared by every coroutine
 * running in a context that contains it.
 *
 * Two [KeyedDeduplicator] instances are held:
 * - [searchCache] — full-text search results
 * - [enrichedCache] — enriched similar-track lists
 */
class SearchCacheHolder :
        AbstractCoroutineContextElement(Key) {

    /** Caches full-text search results per each key. */
    val searchCache = KeyedDeduplicator<Any, SearchResults>(keep = true)

    /** Caches enriched lists per each key; only non-null results are cached. */
    val enrichedCache =
            KeyedDeduplicator<Any, List<LastFmSimilarTrack?>>(
                    keep = true,
                    keepIf = { it != null },
            )

    /**
     * Full-text search parameters for cache de-duplication. Two identical searches (including
     * pagination offsets) will share a cache entry.
     */
    data class SearchKey(
            val server: Any,
            val query: String,
            val artistCount: Int,
            val albumCount: Int,
            val songCount: Int,
            val musicFolderId: String?,
            val songOffset: Int,
            val musicFolderIds: List<String>,
            val artistOffset: Int,
            val albumOffset: Int,
    )

    /** Key for [CoroutineContext] lookups. */
    companion object Key : CoroutineContext.Key<SearchCacheHolder>
}
