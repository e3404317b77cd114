/*
 * SessionHub keeps attached controller sessions in step with a target's status, read through the
 * source RequestHandler. attach replays a full state to the newcomer and starts a poll loop; each
 * poll fetches status and asks ConnectStateDiffer whether to send nothing, a delta or a full state
 * to every controller. Incoming frames go to dispatchCommand, which applies commands, marks and
 * radio plays on the source, answers each with an Ack or an Error, then publishes. lastState and
 * lastPublishMs are shared by the attach, poll and command paths, and all of those run on
 * SerialDispatcher.dispatcher.
 */
package app.renlevo.android.api.link

import app.renlevo.android.model.connect.ChangeKind
import app.renlevo.android.model.connect.ConnectState
import app.renlevo.android.model.connect.ConnectStateDiffer
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.ConnectMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The host side link. Every attached controller receives the full state, pushed on a short poll that skips quiet
 * ticks by diff. Controller commands are dispatched to the target and acknowledged.
 */
class SessionHub(
    private val source: RequestHandler,
    private val pollDelayMs: Long = 500L,
) {
    /** The poller, attaches and command handlers all run on the same dispatcher. */
    private val scope = CoroutineScope(SupervisorJob() + SerialDispatcher.dispatcher)
    /**
     * A set, so attaching the same session twice keeps one entry; insertion order makes
     * controllerNames list controllers in attach order.
     */
    private val controllers: LinkedHashSet<LinkSession> = LinkedHashSet()

    /**
     * The last state sent to controllers, null until the first send; ConnectStateDiffer compares
     * the next fetch against it and lastPublishMs.
     */
    private var lastState: ConnectState? = null
    private var lastPublishMs: Long = 0
    /**
     * Non-null while the poll loop runs; startPolling uses it as a guard and the loop clears it
     * when it exits on an empty set.
     */
    private var pollJob: Job? = null

    /** The names of the controllers currently attached. */
    private val _controllerNames: MutableStateFlow<List<String>> = MutableStateFlow(emptyList())
    /**
     * A read-only view for observers; it is rewritten whenever the set of controllers changes.
     */
    val controllerNames: StateFlow<List<String>> = _controllerNames.asStateFlow()

    /** Adopt a controller: replay the full state so it lands synced, then poll. */
    suspend fun attach(session: LinkSession) =
        withContext(SerialDispatcher.dispatcher) {
            // Runs before the newcomer is added, so existing controllers are brought up to date
            // and lastState is current; with no controllers yet it returns without fetching.
            publishState("adopt")
            controllers.add(session)
            updateControllerNames()
            // The hooks are installed before start(): frames become commands tied to this session,
            // and a close drops it from the set and the names.
            session.onFrame = { message -> dispatchCommand(message, session) }
            session.onClose = { _ ->
                controllers.remove(session)
                updateControllerNames()
            }
            session.start()
            // Reuses lastState only when other controllers were already attached, since
            // publishState just refreshed it for them; for a first controller (size 1) lastState
            // may be left from an earlier session, so status is fetched fresh.
            val state = lastState?.takeIf { controllers.size > 1 } ?: source.fetchStatus()
            session.send(ConnectMessage.State(state))
            logPublish(ChangeKind.FULL, state, "adopt")
            // Recording the sent state and time makes the next poll diff against what this
            // controller holds.
            lastState = state
            lastPublishMs = System.currentTimeMillis()
            // No-op when the loop is already running.
            startPolling()
        }

    /** Stop polling and drop every controller, closing each with [reason]. */
    fun disconnectAll(reason: String) {
        // Launched on the serial scope so it cannot interleave with a poll or a command.
        scope.launch {
            pollJob?.cancel()
            pollJob = null
            // Taking a copy and clearing first means controllerNames is empty before any session
            // closes, and the later onClose removals find nothing left to remove.
            val victims = controllers.toList()
            controllers.clear()
            updateControllerNames()
            victims.forEach { it.close(reason) }
        }
    }

    /** Push the current state now, out of the poll cycle. */
    fun refreshNow() {
        scope.launch { publishState("now") }
    }

    private fun updateControllerNames() {
        _controllerNames.value = controllers.map { it.peer.name }
    }

    private fun dispatchCommand(message: ConnectMessage, session: LinkSession) {
        when (message) {
            is ConnectMessage.Command ->
                scope.launch {
                    val action = message.action
                    val queueRev = message.queueRev
                    // An index-based command is refused when the controller saw another queue revision.
                    if (action.isIndexBased && queueRev != null) {
                        val status = source.fetchStatus()
                        if (queueRev != status.queueRev) {
                            LinkLogger.debug(
                                "from ${session.peer.name}: ${action.name} (id ${message.id}) " +
                                    "refused stale, controller saw queueRev $queueRev, target is at ${status.queueRev}",
                            )
                            session.send(ConnectMessage.Error(message.id, ErrorCode.STALE))
                            // Push fresh state at once.
                            session.send(ConnectMessage.State(status))
                            return@launch
                        }
                    }
                    val started = System.currentTimeMillis()
                    // sendRequest returns null on success or an ErrorCode; cancellation is
                    // rethrown so a cancelled scope is not reported as FAILED, while any other
                    // exception becomes FAILED.
                    val failure =
                        try {
                            source.sendRequest(action)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            ErrorCode.FAILED
                        }
                    LinkLogger.debug(
                        "from ${session.peer.name}: ${action.name} (id ${message.id}, queueRev " +
                            "${message.queueRev ?: "none"}) ${failure?.code ?: "ack"} after " +
                            "${System.currentTimeMillis() - started} ms to apply",
                    )
                    // Answer with an Error naming the failure, or an Ack.
                    session.send(failure?.let { ConnectMessage.Error(message.id, it) } ?: ConnectMessage.Ack(message.id))
                    // Publishes after every command, so all controllers see its effect; if the
                    // diff finds no change nothing is sent.
                    publishState("command #${message.id} ${action.name}")
                }
            is ConnectMessage.Mark ->
                // A rating or a star gets no queueRev gate.
                scope.launch {
                    val mark = message.mark
                    val failure =
                        try {
                            source.sendUpdate(mark)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            ErrorCode.FAILED
                        }
                    LinkLogger.debug(
                        "from ${session.peer.name}: mark (id ${message.id}) ${mark.itemId} rating ${mark.rating ?: "-"} " +
                            "starred ${mark.starred?.let { if (it) "yes" else "no" } ?: "-"}: ${failure?.code ?: "applied"}",
                    )
                    session.send(failure?.let { ConnectMessage.Error(message.id, it) } ?: ConnectMessage.Ack(message.id))
                    publishState("command #${message.id} mark")
                }
            is ConnectMessage.Radio ->
                // Play a radio station on the target.
                scope.launch {
                    val station = message.station
                    LinkLogger.debug("from ${session.peer.name}: playRadio (id ${message.id}) station ${station.id} received")
                    val started = System.currentTimeMillis()
                    val failure =
                        try {
                            source.sendControl(station)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            ErrorCode.FAILED
                        }
                    LinkLogger.debug(
                        "from ${session.peer.name}: playRadio (id ${message.id}) ${failure?.code ?: "applied"} in " +
                            "${System.currentTimeMillis() - started} ms",
                    )
                    session.send(failure?.let { ConnectMessage.Error(message.id, it) } ?: ConnectMessage.Ack(message.id))
                    publishState("command #${message.id} playRadio")
                }
            // Resync answers only the asking session with a fresh full state, bypassing the diff
            // and leaving lastState as it was.
            ConnectMessage.Resync -> scope.launch { session.send(ConnectMessage.State(source.fetchStatus())) }
            else -> Unit
        }
    }

    private fun startPolling() {
        // Guards against a second loop when several controllers attach.
        if (pollJob != null) return
        pollJob =
            scope.launch {
                while (isActive) {
                    // Waits first because attach has just sent a full state, so the first poll
                    // comes one pollDelayMs (500 ms by default) later.
                    delay(pollDelayMs)
                    // Stop once the last controller has gone.
                    if (controllers.isEmpty()) {
                        // Cleared so the next attach can start a new loop.
                        pollJob = null
                        return@launch
                    }
                    publishState("poll")
                }
            }
    }

    private fun logPublish(
        change: ChangeKind,
        state: ConnectState,
        reason: String,
    ) {
        val shape = if (change == ChangeKind.FULL) "state" else "delta"
        LinkLogger.debug(
            "published $shape index ${state.index} queueRev ${state.queueRev} status ${state.status.name} " +
                "to ${controllers.size} controller(s), by $reason",
        )
    }

    private suspend fun publishState(reason: String) {
        // With nobody listening, nothing is fetched and lastState keeps its old value.
        if (controllers.isEmpty()) return
        val now = System.currentTimeMillis()
        val next = source.fetchStatus()
        // NONE skips the send and keeps lastState and lastPublishMs unchanged, so the next diff
        // still compares against the last state actually sent.
        val change = ConnectStateDiffer.diff(lastState, lastPublishMs, next, now)
        if (change == ChangeKind.NONE) return
        logPublish(change, next, reason)
        // Send to a snapshot of the controllers, then record what was published.
        controllers.toList().forEach { session ->
            session.send(if (change == ChangeKind.FULL) ConnectMessage.State(next) else ConnectMessage.Delta(next))
        }
        // Recorded only after a send, so lastState always matches what controllers last received.
        lastState = next
        lastPublishMs = now
    }
}
