package app.renlevo.desktop

/**
 * Process-wide registry of live text-input sessions.
 *
 * The most recently registered session receives dispatched text through its [onText]
 * callback, which returns true if it consumed the text. The lock is leaf-level — callbacks
 * run outside it, so they may safely take other locks.
 */
object TextSessionRegistry {
    private class Subscription(
        val id: Any,
        val onText: (String) -> Boolean,
        val onSessionEnd: () -> Unit,
    )

    // Used as a stack: the last entry is the current target.
    private val lock = Any()
    private val subscriptions = mutableListOf<Subscription>()
    /**
     * Set by dispatchText and tryStartDispatch. Only endAll clears it.
     */
    private var dispatching = false

    fun isActive(): Boolean = synchronized(lock) { subscriptions.isNotEmpty() }

    /**
     * Registers a session under [id]; a session already registered under the same id is
     * removed and the new one goes on top. Top = most recently registered = current target.
     */
    fun register(id: Any, onText: (String) -> Boolean, onSessionEnd: () -> Unit) {
        synchronized(lock) {
            // Ids are compared by identity, so ids that are equal but distinct stay separate
            // sessions.
            subscriptions.removeAll { it.id === id }
            subscriptions.add(Subscription(id, onText, onSessionEnd))
        }
    }

    fun unregister(id: Any) {
        synchronized(lock) { subscriptions.removeAll { it.id === id } }
    }

    /** Delivers [text] to the topmost open session; true if something consumed it. */
    fun dispatchText(text: String?): Boolean {
        if (text == null) return false
        val target = synchronized(lock) {
            if (dispatching) return false
            // The flag is set before the target lookup, so it stays set even when no session is
            // registered.
            dispatching = true
            subscriptions.lastOrNull()
        } ?: return false
        // The callback runs outside the lock; while the dispatching flag is set, further text
        // is dropped until endAll releases it.
        return target.onText(text)
    }

    /**
     * Sets the dispatching flag without delivering text; no session has to be registered.
     * False if the flag is already set. Pair with [endAll].
     */
    fun tryStartDispatch(): Boolean = synchronized(lock) {
        if (dispatching) return false
        dispatching = true
        true
    }

    /** Ends every session and releases the dispatching flag. */
    fun endAll() {
        val ended = synchronized(lock) {
            dispatching = false
            // Snapshot and clear under the lock. onSessionEnd then runs outside it, and sessions
            // those callbacks register survive.
            subscriptions.toList().also { subscriptions.clear() }
        }
        for (subscription in ended) {
            // A throwing callback does not stop the remaining sessions from being ended.
            runCatching { subscription.onSessionEnd() }
        }
    }
}
