package app.renlevo.android.model.diag

/**
 * Bounded, thread-safe ring buffer holding the most recent diagnostic log lines.
 */
class LogBuffer(private val capacity: Int = 4000) {

    companion object

    data class Entry(val atMs: Long, val channel: DiagChannel?, val message: String)

    /**
     * Capacity must be positive: a negative value throws here, and with 0, add calls removeFirst
     * on an empty deque.
     */
    private val entries = ArrayDeque<Entry>(capacity)
    private val lock = Any()

    fun add(atMs: Long, channel: DiagChannel?, message: String) = synchronized(lock) {
        /**
         * Evicting before appending keeps size at or below capacity.
         */
        if (entries.size >= capacity) entries.removeFirst()
        entries.addLast(Entry(atMs, channel, message))
    }

    /** Oldest-first copy of all buffered lines. */
    fun snapshot(): List<Entry> = synchronized(lock) { entries.toList() }

    fun clear() = synchronized(lock) { entries.clear() }
}
