package app.renlevo.desktop

/**
 * Drag-and-drop diagnostics, printed to stderr only when the NB_DND_DEBUG environment variable
 * is "1".
 */
internal object DndDebugLog {
    /**
     * Read once when the object is first used; later changes to the environment are ignored.
     */
    private val enabled = System.getenv("NB_DND_DEBUG") == "1"

    private var lastOver: Boolean? = null

    fun log(message: String) {
        if (enabled) System.err.println("[nb-dnd] $message")
    }

    /**
     * Counted move log: logs the first call and then one of every 20.
     */
    private var movedCount = 0
    fun logMoved(message: String) {
        if (!enabled) return
        movedCount++
        if (movedCount % 20 == 1) {
            System.err.println("[nb-dnd] moved $message n=$movedCount")
        }
    }

    /**
     * Logs the hover state only when it changes.
     */
    fun logOver(over: Boolean) {
        // The first call always logs, since the initial state is null.
        if (!enabled || lastOver == over) return
        lastOver = over
        System.err.println("[nb-dnd] restate over=$over")
    }

    /**
     * Short form of the payload for log lines: newlines escaped, cut after 77 characters when
     * longer than 80.
     */
    fun preview(payload: String?): String {
        if (payload == null) return "null"
        return if (payload.length <= 80) {
            payload.replace("\n", "\\n")
        } else {
            // Cutting happens before escaping, so a 100-character payload with newlines prints
            // longer than 80.
            payload.take(77).replace("\n", "\\n") + "..."
        }
    }
}
