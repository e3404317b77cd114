package app.renlevo.android.api

/**
 * Bounded store of favorite/unfavorite states keyed by (kind, id).
 *
 * When capacity is exceeded, only the most recently written half of the entries is kept.
 *
 * Each entry records an internal monotonic [loadClock] value of when it was written so
 * [kindsUpdatedSince] can return just the items written after a given clock value.
 */
internal class FavoriteCache(private val capacity: Int = 2000) {
    // Keyed by (kind, id); the Pair value is (favorite state, loadClock at write time).
    private val entries = HashMap<FavoriteKey, Pair<Boolean, Long>>()

    private var loadClock: Long = 0

    /** The current logical clock value. */
    @Synchronized
    fun clock(): Long = loadClock

    @Synchronized
    fun put(kind: FavoriteKind, id: String, value: Boolean) {
        ServerSettings.touch()
        // Incrementing before the write gives each put a unique, strictly increasing stamp, so a
        // clock() value read before a put is always older than that entry.
        loadClock += 1
        entries[FavoriteKey(kind, id)] = value to loadClock
        if (entries.size > capacity) {
            // Stamps are unique, so the newest capacity / 2 entries are well defined; with 2000,
            // the 2001st write leaves 1000 entries.
            val newest = entries.entries
                .sortedByDescending { it.value.second }
                .take(capacity / 2)
            entries.clear()
            newest.forEach { entries[it.key] = it.value }
        }
    }

    @Synchronized
    fun get(kind: FavoriteKind, id: String): Boolean? = entries[FavoriteKey(kind, id)]?.first

    /**
     * All (id → favorite) pairs of [kind] whose state was written strictly after [since].
     */
    @Synchronized
    fun kindsUpdatedSince(since: Long, kind: FavoriteKind): Map<String, Boolean> =
        entries.entries
            .filter { it.key.kind == kind && it.value.second > since }
            .associate { it.key.itemId to it.value.first }

    /** All (id → favorite) pairs of [kind] still in cache. */
    @Synchronized
    fun entriesFor(kind: FavoriteKind): Map<String, Boolean> =
        entries.entries.filter { it.key.kind == kind }.associate { it.key.itemId to it.value.first }

    /**
     * loadClock is not reset, so clock values handed out earlier stay comparable with later
     * writes.
     */
    @Synchronized
    fun clear() { entries.clear() }
}
