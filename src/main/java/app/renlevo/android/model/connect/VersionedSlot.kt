package app.renlevo.android.model.connect

/**
 * A value slot with a generation counter.
 *
 * `store` bumps the generation; [expire] clears only if the expired generation is still
 * current, either immediately or by marking stale for [clearIfStale] to collect.
 */
class VersionedSlot<T : Any> {
    private var version = 0L
    private var stale = false
    var value: T? = null
        private set

    /** Store a new value; returns the new generation. */
    fun store(item: T): Long {
        value = item
        // A new value cancels any pending stale mark.
        stale = false
        // Pre-increment: the first store returns 1.
        return ++version
    }

    /** The expiry fired for [generation]. No-op unless it is still the current generation. */
    fun expire(generation: Long, clearNow: Boolean) {
        // An expiry armed for an earlier store cannot touch a newer value.
        if (generation != version) return
        if (clearNow) value = null else stale = true
    }

    /** Clears the value if it was marked stale. */
    fun clearIfStale() {
        if (stale) {
            value = null
            stale = false
        }
    }

    /** Clears the value and starts a new generation. */
    fun clear() {
        value = null
        stale = false
        // Bumping the generation turns any pending expiry for the cleared value into a no-op.
        ++version
    }
}
