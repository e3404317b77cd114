package app.renlevo.android.model

/**
 * Caches values keyed by a set of names. Values for a given name-set stay cached until the instance key
 * changes, at which point the whole cache is cleared.
 */
class KeyedCache<A> {
    private var key: Any? = null
    /**
     * Without this flag, a first call with a null key would match the initial null and skip the
     * clear.
     */
    private var hasKey = false
    private val entries = HashMap<Set<String>, CacheEntry<A>>()

    fun getOrCompute(names: Collection<String>, newKey: Any?, compute: () -> A): A = synchronized(this) {
        if (!hasKey || key != newKey) {
            entries.clear()
            key = newKey
            hasKey = true
        }
        // Order and duplicates are ignored, so ["a","b","a"] and ["b","a"] share one entry.
        val setKey = names.toSet()
        val entry = entries[setKey]
        // compute runs under the lock; if it throws, nothing is cached.
        if (entry != null) entry.value else compute().also { entries[setKey] = CacheEntry(it) }
    }

    fun clear() = synchronized(this) { entries.clear() }

    /**
     * The wrapper lets a cached null value be told apart from a missing entry.
     */
    private class CacheEntry<V>(val value: V)
}
