/*
 * Caches one AlbumTagSnapshot per request key and filter set, published through state flows, and
 * runs at most one load at a time. fetchItem returns the cached value, joins the pending
 * CompletableDeferred, or creates it and runs the load itself, while requestUpdate only fills the
 * hasResult flag. Shared fields change only under mutex, and network calls run outside it. Each
 * call runs applyKey first, so a key or filter change bumps generation before any result is
 * checked against it.
 */
package app.renlevo.android.model

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Loads one snapshot per key and filter set. A generation counter makes sure
// results of requests started before a key or filter change are not published.
class PageRepository {
    /**
     * Null means not yet known for the current key, and every key change sets it back to null.
     */
    private val hasResultState = MutableStateFlow<Boolean?>(null)
    val hasResult: StateFlow<Boolean?> = hasResultState.asStateFlow()

    private val valueState = MutableStateFlow<AlbumTagSnapshot?>(null)
    val value: StateFlow<AlbumTagSnapshot?> = valueState.asStateFlow()

    private val loadingState = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = loadingState.asStateFlow()

    private val mutex = Mutex()
    private var key: String? = null
    private var keyInitialized = false
    private var filters: Set<String>? = null
    private var generation = 0
    /**
     * The load that other callers join; only the caller that created it clears it and completes
     * it.
     */
    private var pending: CompletableDeferred<AlbumTagSnapshot?>? = null
    private var lastSource: String? = null

    // Probes whether the key has any result by requesting a single item.
    suspend fun requestUpdate(requestKey: String, api: CatalogApi?) {
        val expectedGeneration = mutex.withLock {
            applyKey(requestKey, null)
            // Once the answer is known for this key, no probe is sent.
            if (hasResultState.value != null) return
            generation
        }
        val probe = api?.getArtistAlbums(null, 0, 1)
        mutex.withLock {
            // The answer is dropped if the key changed meanwhile or a fetch already set the flag;
            // a null api counts as no result.
            if (expectedGeneration == generation && hasResultState.value == null) {
                hasResultState.value = probe != null
            }
        }
    }

    suspend fun fetchItem(
        requestKey: String,
        api: CatalogApi?,
        filterTags: Set<String>?,
    ): AlbumTagSnapshot? {
        var owner: CompletableDeferred<AlbumTagSnapshot?>? = null
        var expectedGeneration = 0
        val request = mutex.withLock {
            applyKey(requestKey, filterTags)
            // Returning from inside withLock releases the lock, so a cached value skips loading.
            valueState.value?.let { return it }
            pending ?: CompletableDeferred<AlbumTagSnapshot?>().also { created ->
                owner = created
                pending = created
                expectedGeneration = generation
                loadingState.value = true
            }
        }
        // Callers that did not create the deferred just wait for the owner's outcome.
        val inFlight = owner ?: return request.await()

        val loaded = try {
            api?.let { ArtistIndexBuilder.fetchArtists(it, filterTags.orEmpty()) }
        } catch (t: Throwable) {
            mutex.withLock {
                if (pending === inFlight) {
                    pending = null
                    loadingState.value = false
                }
            }
            // Waiters get null instead of the error, which only the owner rethrows.
            inFlight.complete(null)
            throw t
        }
        mutex.withLock {
            if (pending === inFlight) {
                pending = null
                loadingState.value = false
            }
            // A reset since the load began means the result belongs to older inputs, so it only
            // goes to waiters.
            if (expectedGeneration == generation) {
                valueState.value = loaded
                hasResultState.value = (loaded != null) || hasResultState.value == true
                if (loaded != null) AppCache.excludedTags.tags = loaded.sortedNames()
            }
        }
        inFlight.complete(loaded)
        return loaded
    }

    private fun applyKey(requestKey: String?, filterTags: Set<String>?) {
        // Switching to another source clears the previously indexed tags.
        val source = requestKey?.removeSuffix("|offline")
        // For example, a|offline and a share source a, so the tags survive even though the key
        // state resets.
        if (source != null && source != lastSource) {
            lastSource = source
            AppCache.excludedTags.tags = emptyList()
        }
        if (!keyInitialized || requestKey != key) {
            keyInitialized = true
            key = requestKey
            hasResultState.value = null
            filters = null
            reset()
        }
        if (filterTags != null && filterTags != filters) {
            filters = filterTags
            reset()
        }
    }

    private fun reset() {
        // Bumping generation voids results still in flight, and dropping pending makes the next
        // fetch start a fresh load.
        generation++
        valueState.value = null
        pending = null
        loadingState.value = false
    }
}
