package app.renlevo.android.api.peer

import app.renlevo.android.api.link.LinkLogger
import app.renlevo.android.model.connect.BackoffSchedule
import app.renlevo.android.model.json.AutoAdvanceGate

/**
 * Runs peer discovery for one feature ([source], logged under [tag]). A trigger (re)starts browsing
 * through [discovery], whose peer lists go to [onPeers]; while the list stays empty, [schedule]
 * browses again after each backoff delay.
 */
class DiscoveryController(
    private val discovery: SendToSession,
    private val tag: String,
    private val source: String,
    private val isEmpty: () -> Boolean,
    private val onPeers: (List<SendToPeer>) -> Unit,
    private val schedule: (Long, () -> Unit) -> Unit,
) {
    @Volatile private var running = false
    @Volatile private var attempt = 0

    /** Browses again for [trigger]; a timer trigger keeps counting through the backoff delays. */
    fun handle(trigger: AutoAdvanceGate.Trigger) {
        running = true
        if (trigger != AutoAdvanceGate.Trigger.TIMER) attempt = 0
        LinkLogger.debug("$source: looking for devices (${trigger.name.lowercase()})", tag)
        discovery.observePeers { onPeers(it) }
        val delay = BackoffSchedule.delays.getOrNull(attempt++) ?: return
        schedule(delay) { if (running && isEmpty()) handle(AutoAdvanceGate.Trigger.TIMER) }
    }

    /** Stops browsing. */
    fun stop() {
        running = false
        discovery.stopDiscovery()
    }
}
