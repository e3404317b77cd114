package app.renlevo.android.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WishlistSession {
    private val _state = MutableStateFlow<WishlistStore?>(null)
    val state: StateFlow<WishlistStore?> = _state.asStateFlow()

    /**
     * Makes the compare-and-replace in open atomic across threads.
     */
    @Synchronized
    fun open(serverUrl: String, accountId: String, store: WishlistKeyValueStore): WishlistStore {
        val nextKey = WishlistStore.buildKey(serverUrl, accountId)
        val current = _state.value
        // The key holds only host and account, so another URL on the same host keeps the existing
        // store and its original WishlistKeyValueStore.
        if (current != null && current.key == nextKey) return current  // same key, no re-emission
        return WishlistStore(serverUrl, accountId, store).also { _state.value = it }
    }

    @Synchronized
    fun close() { _state.value = null }
}
