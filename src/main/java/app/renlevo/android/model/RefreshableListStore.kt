package app.renlevo.android.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory holder for the search-dependent lists that must be re-resolved
 * after a library sync and purged when a source is removed: the Fresh Finds
 * feed and the wishlist's matched section.
 */
class RefreshableListStore(
    private val clock: () -> Long = ::nowMillis,
) {
    private val mutableItems = MutableStateFlow<List<FreshFind>>(emptyList())
    val items: StateFlow<List<FreshFind>> = mutableItems.asStateFlow()

    private val mutableRefreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = mutableRefreshing.asStateFlow()

    private val mutableLoaded = MutableStateFlow(false)
    private val loaded: StateFlow<Boolean> = mutableLoaded.asStateFlow()

    @Volatile
    private var lastRefreshMillis: Long? = null

    /** Identity of the configuration the loaded data belongs to. */
    @Volatile
    private var lastKey: String? = null

    /**
     * Resolve the Fresh Finds candidates against [source] and reconcile the
     * wishlist with the same matcher. Throttled when [force] is false, except
     * when the configuration [key] changed — the previous source's rows and
     * matches are purged before the matcher runs.
     */
    suspend fun refresh(
        source: MusicSources,
        wishlist: WishlistStore?,
        key: String? = null,
        force: Boolean = false,
    ) {
        // A changed key, including a change to or from null, purges items, the throttle stamp and
        // loaded state first, so a new configuration never inherits the old one's throttle.
        if (key != lastKey) {
            reset()
            lastKey = key
        }
        // Trim wishlist matches on every run regardless of the search
        // throttle.
        if (wishlist != null && wishlist.items.value.isNotEmpty()) {
            wishlist.removeIds(
                MatchFinder.matchedIds(wishlist.items.value, source.search),
            )
        }
        // This runs before the throttle check, so removing every source clears the feed even
        // within the interval.
        if (!source.hasSources()) {
            // No source configured: clear rather than computing against an
            // empty catalog, so stale on-server results disappear.
            mutableItems.value = emptyList()
            mutableLoaded.value = true
            return
        }
        val last = lastRefreshMillis
        // The interval is 21,600,000 ms (6 h). A run stamped at t=0 skips non-forced calls until
        // t=21,600,000. A throw leaves the stamp unchanged, so the next call retries.
        if (!force && last != null && clock() - last < REFRESH_INTERVAL_MS) {
            return
        }
        // Skips while a resolve is flagged as running; the finally clears the flag even when
        // findMatches throws.
        if (mutableRefreshing.value) return
        mutableRefreshing.value = true
        try {
            mutableItems.value = MatchFinder.findMatches(source)
            // Stamped after findMatches returns, so the interval counts from completion, not
            // start.
            lastRefreshMillis = clock()
            mutableLoaded.value = true
        } finally {
            mutableRefreshing.value = false
        }
    }

    /**
     * Drop everything resolved against a source that no longer exists, so
     * the previous server's results are not handed to the next resolve.
     */
    fun reset() {
        mutableItems.value = emptyList()
        lastRefreshMillis = null
        mutableLoaded.value = false
    }

    companion object {
        private const val REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000L

        /** Process-wide shared instance. */
        val Default = RefreshableListStore()

        private fun nowMillis(): Long = System.currentTimeMillis()
    }
}
