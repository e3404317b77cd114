package app.renlevo.android.model

/**
 * Holds the current [FlagSource] session.
 *
 * Thread contract: [openSession] and [closeSession] are synchronized on the session lock; reading
 * [current] is done without a lock because it's a single-volatile read.
 */
object LyricsCacheHolder {
    @Volatile
    private var session: FlagSource? = null
    @Volatile
    private var config: LyricsFlagCallback? = null
    private val lock = Any()
    /**
     * Lock-free, so it may see a session opened or closed concurrently.
     */
    val current: FlagSource? get() = session
    fun flagSource(): FlagSource? = current

    val callback: LyricsFlagCallback? get() = config
    fun setConfig(c: LyricsFlagCallback?) { config = c }

    /** Returns the open session if it matches [id]+[lrcId]; otherwise opens a new one and notifies. */
    fun openSession(id: String, lrcId: String, store: KeyValueStore2): FlagSource = synchronized(lock) {
        val live = session
        // The inline synchronized lets this return exit openSession, so reusing a matching session
        // skips the notify.
        if (live != null && live.matches(id, lrcId)) return live
        val fresh = FlagSource(id, lrcId, store)
        // A different id pair replaces the old session, and a single notify follows.
        session = fresh
        fresh
    }.also { FlagSource.notifyChanged() }

    /** Closes the open session, if any, and notifies. */
    fun closeSession() {
        synchronized(lock) {
            // Closing with nothing open returns early, sending no notify.
            if (session == null) return
            session = null
        }
        // Runs after the lock is released.
        FlagSource.notifyChanged()
    }
}
