/*
 * Spaces out sends of a pending index so they are at least MIN_SEND_INTERVAL_MS apart, and holds
 * back a new send while one is in flight. The caller sets pendingId, polls with the current time,
 * then sends or waits. It calls markSent after sending and clearWaiting once the send completes.
 * tryAcquire and release guard the polling loop with a plain flag.
 */
package app.renlevo.android.model.dlna

class SendThrottle {

    sealed interface Action {
        data class Send(val value: Int) : Action
        data class Wait(val ms: Long) : Action
    }

    var pendingId: Int? = null
    private var waiting = false
    private var lastSentAt: Long? = null

    /**
     * Returns null when nothing is pending or a send is in flight; for example, a last send at
     * 1000 and now at 1100 gives Wait(50).
     */
    fun nextAction(now: Long): Action? {
        val index = pendingId ?: return null
        if (waiting) return null
        val last = lastSentAt
        if (last != null) {
            val elapsed = now - last
            if (elapsed < MIN_SEND_INTERVAL_MS) {
                val delay = MIN_SEND_INTERVAL_MS - elapsed
                return Action.Wait(delay)
            }
        }
        return Action.Send(index)
    }

    fun markSent(index: Int, at: Long) {
        // pendingId is cleared only if it still holds the sent value, so a newer value set during
        // the send stays pending.
        if (pendingId == index) pendingId = null
        waiting = true
        lastSentAt = at
    }

    fun clearWaiting() { waiting = false }

    fun reset() {
        pendingId = null
        waiting = false
        lastSentAt = null
    }

    private var acquired = false
    fun tryAcquire(): Boolean {
        if (acquired) return false
        acquired = true
        return true
    }

    fun pollAction(now: Long): Action? {
        val action = nextAction(now)
        if (action != null) return action
        // A pending value blocked by an in-flight send yields a full-interval wait, and the
        // acquire flag drops only once nothing is pending.
        if (pendingId != null) return Action.Wait(MIN_SEND_INTERVAL_MS)
        acquired = false
        return null
    }

    fun release() {
        acquired = false
    }

    companion object {
        const val MIN_SEND_INTERVAL_MS = 150L
    }
}
