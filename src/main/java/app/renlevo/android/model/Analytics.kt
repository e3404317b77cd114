package app.renlevo.android.model

/**
 * Structured logging for play-counter entry/track events and the play-origin correlation. Every
 * emitted line starts with a `[PLAY_ORIGIN]` marker so it can be grepped from the device log.
 */
object Analytics {
    /** Where lines go. Prints to stdout unless replaced through [setSink]. */
    @Volatile
    private var sink: (String) -> Unit = ::println

    /** Supplies an optional suffix appended after the message. */
    @Volatile
    private var originProvider: (() -> String)? = null

    /** Time source for the marker window. */
    @Volatile
    private var clock: () -> Long = System::currentTimeMillis

    private val lock = Any()
    /**
     * Holds at most one marker, so a second markPlayOrigin before any entry line replaces the
     * first.
     */
    private var pendingOrigin: PendingPlayOrigin? = null

    /** Replace the destination of logged lines. */
    fun setSink(sink: (String) -> Unit) {
        this.sink = sink
    }

    /** Assemble one structured line: marker + message + optional suffix. */
    internal fun formatLogLine(message: String): String {
        // An empty suffix counts as none, so the line gets no trailing space.
        val origin = originProvider?.invoke()
        return if (origin.isNullOrEmpty()) "[PLAY_ORIGIN] $message" else "[PLAY_ORIGIN] $message $origin"
    }

    /**
     * Record that play origin [origin] is about to start. Later consumed by whichever play-counter
     * entry line fires next (correlates origin -> entry, only when both happen back-to-back).
     */
    fun markPlayOrigin(origin: String) {
        synchronized(lock) {
            pendingOrigin = PendingPlayOrigin(origin, clock())
        }
    }

    /**
     * Consume (read and clear) the origin pending from [markPlayOrigin]. Returns that origin if it was
     * marked within the last two seconds, otherwise "unmarked". One-shot: a later call on the same
     * marker returns "unmarked".
     */
    internal fun consumePendingOrigin(): String {
        synchronized(lock) {
            val pending = pendingOrigin
            // Cleared before the age check, so a stale marker is discarded too and never reaches a
            // later entry.
            pendingOrigin = null
            // A marker older than 2000 ms no longer counts as the origin of this entry.
            return if (pending != null && (clock() - pending.atMs) <= 2000L) {
                // The bound is inclusive: a marker set at 10000 and consumed at 12000 yields the
                // origin, but at 12001 it yields "unmarked".
                pending.origin
            } else {
                "unmarked"
            }
        }
    }

    /** Build the text of a playback-counter entry line, consuming any pending origin marker. */
    internal fun buildEntryLine(
        entry: String,
        track: String?,
    ): String {
        // Building the line consumes the marker, even if the caller never passes the text to the
        // sink.
        val origin = consumePendingOrigin()
        return formatLogLine("origin=$origin entry=$entry track=${track ?: "-"}")
    }

    /** Build the text of a per-track line for the given origin. */
    internal fun buildTrackLine(
        origin: String,
        track: String?,
    ): String = formatLogLine("origin=$origin track=${track ?: "-"}")

    /**
     * Log a structured playback-counter entry line tagged with origin and entry type. Consumes any
     * pending [markPlayOrigin] origin.
     */
    fun logEntry(
        entry: String,
        track: String?,
    ) {
        sink(buildEntryLine(entry, track))
    }

    /** Log a per-track line for the given origin. */
    fun logTrack(
        origin: String,
        track: String?,
    ) {
        // Track lines never read or clear the pending marker; only entry lines consume it.
        sink(buildTrackLine(origin, track))
    }

    /** A marked origin awaiting its entry line, stamped for the marker expiry window. */
    private class PendingPlayOrigin(
        val origin: String,
        val atMs: Long,
    )
}
