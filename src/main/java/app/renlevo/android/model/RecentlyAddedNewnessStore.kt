package app.renlevo.android.model

/**
 * Holds the Recently Added badge state for the current profile, persists its
 * stored part, and publishes every change.
 */
class RecentlyAddedNewnessStore(
    private val store: KeyValueStore,
    private val onChange: (RecentlyAddedBadges?) -> Unit,
) {
    interface KeyValueStore {
        fun read(key: String): String?
        fun write(key: String, value: String)
    }

    @Volatile private var state: RecentlyAddedBadges? = null
    private var key: String? = null
    // stateLock guards state and key; updateLock keeps each calculation, its
    // persistence and its publication together, so updates apply in order.
    private val stateLock = Any()
    private val updateLock = Any()

    /**
     * A null profile clears the state and publishes null; a profile key loads that profile's
     * stored part.
     */
    fun setKey(profileKey: String?) {
        synchronized(updateLock) {
            val changedKey = synchronized(stateLock) {
                // This return leaves setKey without publishing. A non-null key whose state is not
                // loaded yet falls through and loads again.
                if (profileKey == key && (profileKey == null || state != null)) return
                profileKey
            }
            // Load without holding the state lock.
            val restored = changedKey?.let {
                // A failed read reaches fromJson as null.
                RecentlyAddedBadges(stored = loadNewness(it))
            }
            // Key and state change together, so update never pairs a new key with an old state.
            synchronized(stateLock) { key = profileKey; state = restored }
            // Still under updateLock, so no update's notification can land between this load and
            // its publication.
            onChange(restored)
        }
    }

    fun setAlbums(albums: List<Album>) = update { it.observeAlbums(albums) }
    fun addAlbums(albums: List<Album>) = update { it.onShown(albums) }
    fun reset() = update { it.onHidden() }
    fun addPlaylist(playlistId: String) = update { it.markOpened(playlistId) }

    private fun update(transform: (RecentlyAddedBadges) -> RecentlyAddedBadges) {
        // Preserve mutation order against profile changes and notify outside the
        // state lock.
        synchronized(updateLock) {
            val (previousState, updatedState, scopedKey) = synchronized(stateLock) {
                // Until setKey has loaded a profile, updates are dropped: nothing is stored or
                // published.
                val current = state ?: return
                val scope = key ?: return
                val next = transform(current)
                // An equal result writes and publishes nothing.
                if (next == current) return
                state = next
                Triple(current, next, scope)
            }

            // Write only when the stored part changed; storage failures are ignored.
            if (updatedState.stored != previousState.stored) {
                runCatching {
                    // scopedKey was read together with the state, so the write goes to the profile
                    // the change was computed for.
                    store.write(CacheKey + scopedKey, RecentlyAddedNewness.toJson(updatedState.stored))
                }
            }
            onChange(updatedState)
        }
    }

    private fun loadNewness(profileKey: String) =
        RecentlyAddedNewness.fromJson(
            runCatching { store.read(CacheKey + profileKey) }.getOrNull(),
        )

    private companion object {
        const val CacheKey = "renlevo.recentlyAddedNewness."
    }
}
