/*
 * Selecting the pending id again cancels it; otherwise the old selection is reset, the new id is
 * scheduled on the player and the 30-second timeout is armed. Player completion and timeout both
 * go through clearIfCurrent, so a callback for an older id does nothing, and reset stops the
 * player, runs restore and reports null.
 */
package app.renlevo.android.model

/**
 * Holds at most one pending selection: the player plays it after a delay and
 * a 30-second timer clears it again.
 */
class DelayedSelection(
    private val player: ScheduledPlayer,
    private val timer: Timer,
) {
    interface ScheduledPlayer {
        fun playAfterDelay(id: String, delaySeconds: Double, completion: () -> Unit)
        fun stop()
    }

    /** Schedules [action] after [seconds]; returns an action that cancels it. */
    fun interface Timer {
        fun schedule(seconds: Double, action: () -> Unit): () -> Unit
    }

    @Volatile
    var pendingId: String? = null
        private set

    @Volatile
    private var onCurrentChanged: (String?) -> Unit = { }

    private var timeoutCancel: (() -> Unit)? = null
    private var restoreAction: (() -> Unit)? = null

    @Synchronized
    fun select(
        id: String,
        playId: String,
        existingCooldown: Int?,
        needsDelay: Boolean,
        immediateExecute: () -> Unit,
        restoreAction: () -> Unit,
    ) {
        if (pendingId == id) {
            cancel()
            return
        }
        // Read before reset clears it: when needsDelay is false, a still-pending selection's
        // restore action carries over, so a later cancel undoes the first change.
        val restoreToUse = if (pendingId != null) this.restoreAction else null
        reset(false)

        if (needsDelay) immediateExecute()
        this.restoreAction = if (needsDelay) restoreAction else restoreToUse
        pendingId = id

        player.playAfterDelay(playId, delaySeconds(existingCooldown)) { clearIfCurrent(id) }
        // Completion may fire inside playAfterDelay and clear pendingId, and then no timeout is
        // armed.
        if (pendingId != id) return  // stopped synchronously

        timeoutCancel = timer.schedule(30.0) { clearIfCurrent(id) }
        onCurrentChanged(id)
    }

    fun cancel() = reset(restore = true)

    @Synchronized
    private fun clearIfCurrent(id: String) {
        if (pendingId == id) cancel()
    }

    @Synchronized
    private fun reset(restore: Boolean) {
        timeoutCancel?.invoke()
        timeoutCancel = null
        val hadPending = pendingId != null
        if (hadPending) player.stop()
        pendingId = null
        val action = restoreAction.also { restoreAction = null }
        // Restore runs only on cancel with something pending, while select's reset(false) discards
        // it.
        if (restore && hadPending) action?.invoke()
        if (hadPending) onCurrentChanged(null)
    }

    companion object {
        /**
         * A cooldown above 30 waits 30% of it, so 40 gives about 12 seconds, and null or up to 30
         * gives 0.0.
         */
        fun delaySeconds(cooldown: Int?): Double =
            if (cooldown != null && cooldown > 30) cooldown * 0.3 else 0.0
    }
}
