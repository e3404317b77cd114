package app.renlevo.android.api.link

/** Application-wide diagnostic log sink for the connection protocol. */
object LinkLogger {
    /** Pluggable log sink. */
    interface Listener {
        fun onDebug(tag: String, message: String)
        fun onInfo(tag: String, message: String)
    }

    /**
     * The active listener.
     */
    @Volatile
    private var listener: Listener = object : Listener {
        override fun onDebug(tag: String, message: String) {}
        override fun onInfo(tag: String, message: String) {}
    }

    /**
     * Volatile, so a change made on one thread is seen by logging on others.
     */
    @Volatile
    private var enabled = false

    fun setListener(value: Listener) {
        listener = value
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /** Debug-level line.
     * Suppressed unless enabled. */
    fun debug(message: String, tag: String = "connect") {
        if (!enabled) return
        // A throwing listener never propagates into the caller.
        runCatching { listener.onDebug(tag, message) }
    }


    /** Info line. Always emitted. */
    fun info(message: String, tag: String = "connect") {
        runCatching { listener.onInfo(tag, message) }
    }
}
