/*
 * Keeps one playback link to a remote controller alive and mirrors the controller's state for the
 * app. startLink launches attemptHandshake, which pairs either through handshakeRunner or through
 * ConnectPairingClient with the identity from userProvider, and retries with the delays in
 * retryDelays while the controller is unreachable. An accepted handshake becomes a LinkSession.
 * Its frames go to handleMessage, which replaces controllerState and settles the waiters that the
 * send methods left in pendingRequests. Most mutable fields are read and written on
 * SerialDispatcher.dispatcher, through withContext blocks or the session's own scope, and the
 * running flag is what lets leave() stop a handshake or retry loop that is still in progress.
 */
package app.renlevo.android.api.link

import app.renlevo.android.model.connect.BackoffSchedule
import app.renlevo.android.model.connect.ConnectQueueItem
import app.renlevo.android.model.connect.ConnectState
import app.renlevo.android.model.connect.ConnectStation
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.ItemMark
import app.renlevo.android.model.connect.ConnectMessage
import app.renlevo.android.model.connect.PlaybackAction
import app.renlevo.android.model.connect.PlaybackState
import app.renlevo.android.model.connect.PositionCalculator
import app.renlevo.android.model.connect.RefusalCode
import app.renlevo.android.model.json.ShareLink
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Passing a non-null handshakeRunner takes the guest path, where no signed-in identity is needed;
 * with null, pairing needs userProvider to return a ShareLink.
 */
class RemoteLinkSession(
    val clientName: String,
    initialStatus: String,
    private val token: String,
    private val linkConfig: Identity,
    private val userProvider: () -> ShareLink?,
    private val timing: ConnectTiming = ConnectTiming.DEFAULT,
    @Volatile private var retryDelays: List<Long> = BackoffSchedule.delays,
    private val handshakeRunner: (suspend (Connection) -> Outcome)? = null,
    private val controllerFactory: () -> Connection,
) {
    /**
     * Values published through linkState; Refused carries the controller's refusal code so the UI
     * can show why pairing failed.
     */
    sealed class LinkState {
        data object Connected : LinkState()
        data object Connecting : LinkState()
        data object Idle : LinkState()
        data object Lost : LinkState()
        data object Reconnecting : LinkState()
        data class Refused(val refusal: RefusalCode) : LinkState()
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the others, and the scope runs on the
     * same dispatcher as the withContext blocks below.
     */
    private val scope = CoroutineScope(SupervisorJob() + SerialDispatcher.dispatcher)
    private var linkSession: LinkSession? = null
    @Volatile
    private var pendingController: Connection? = null
    /**
     * Job running the current handshake and retry chain; startLink joins it instead of starting a
     * second one.
     */
    private var watchdogJob: Job? = null
    private var nextRequestId = 1
    @Volatile
    var lastUpdateTime: Long = System.currentTimeMillis()
        private set
    // Request id -> (send time, reply); a plain ack completes the reply with null.
    private val pendingRequests = HashMap<Int, Pair<Long, CompletableDeferred<ErrorCode?>>>()
    private var running = false

    private val _statusText = MutableStateFlow(initialStatus)
    val statusText: StateFlow<String> = _statusText.asStateFlow()
    private val _linkState = MutableStateFlow<LinkState>(LinkState.Idle)
    val linkState: StateFlow<LinkState> = _linkState.asStateFlow()
    private val _controllerState = MutableStateFlow<ConnectState?>(null)
    val controllerState: StateFlow<ConnectState?> = _controllerState.asStateFlow()
    /**
     * Name and send time of the latest request, used only for the timing text in logState.
     */
    private var lastCommand: Pair<String, Long>? = null
    @Volatile
    private var lastRoundTripMs: Long? = null
    @Volatile
    var lastNotice: String? = null
        private set

    @Volatile
    private var onStateChanged: (() -> Unit)? = null
    @Volatile
    private var onGaveUp: (() -> Unit)? = null

    /**
     * Element n is the wait before attempt n + 2, so a list of k delays allows k + 1 attempts in
     * total.
     */
    fun setRetryDelays(delays: List<Long>) {
        retryDelays = delays
    }

    fun setOnStateChanged(callback: (() -> Unit)?) {
        onStateChanged = callback
    }

    fun setOnGaveUp(callback: (() -> Unit)?) {
        onGaveUp = callback
    }

    /**
     * Returns 0 until a controller state has arrived.
     */
    fun estimatePosition(now: Long = System.currentTimeMillis()): Long {
        val state = _controllerState.value ?: return 0
        return PositionCalculator.estimatePosition(state, lastUpdateTime, now)
    }

    fun currentTrack(): ConnectQueueItem? {
        val state = _controllerState.value ?: return null
        // Null when there is no queue or the index falls outside it.
        return state.queue?.getOrNull(state.index.toInt())
    }

    fun isConnected(): Boolean = _linkState.value == LinkState.Connected

    /**
     * Suspends until the handshake job ends, including any retry waits; it returns at once if a
     * session is already open, and otherwise joins the job already in flight rather than launching
     * another.
     */
    suspend fun startLink() {
        val job = withContext(SerialDispatcher.dispatcher) {
            running = true
            if (linkSession?.isOpen == true) return@withContext null
            val existing = watchdogJob
            if (existing != null) return@withContext existing

            _linkState.value = LinkState.Connecting
            val launched = scope.launch {
                attemptHandshake(0)
            }
            watchdogJob = launched
            // The completion handler may run on any thread, so the reset is sent back into the
            // scope, and the identity check keeps a newer job from being cleared.
            launched.invokeOnCompletion {
                scope.launch { if (watchdogJob === launched) watchdogJob = null }
            }
            launched
        } ?: return
        job.join()
    }

    fun leave() {
        // Closed once from the calling thread before the queued block below runs, and again inside
        // it in case a handshake set a new controller in the meantime.
        pendingController?.close()
        scope.launch {
            // Clearing running first makes an in-flight attemptHandshake close its controller and
            // stop, and makes onLinkClosed settle on Idle instead of reconnecting.
            running = false
            pendingController?.close()
            pendingController = null
            linkSession?.close("controller left")
            linkSession = null
            failPendingRequests()
            _linkState.value = LinkState.Idle
        }
    }

    /**
     * Returns null on ack, the controller's ErrorCode on Error, and FAILED when no link is open,
     * the link closes, or no reply arrives within timeoutMs.
     */
    suspend fun sendCommand(action: PlaybackAction, timeoutMs: Long = 10000): ErrorCode? {
        val (id, deferred) = withContext(SerialDispatcher.dispatcher) {
            val link = linkSession
            if (link == null || (!link.isOpen)) return@withContext null
            applyCommand(action)
            val id = nextRequestId++
            val deferred = CompletableDeferred<ErrorCode?>()
            pendingRequests[id] = Pair(System.currentTimeMillis(), deferred)
            lastCommand = Pair(action.name, System.currentTimeMillis())

            // The queue revision goes out only with index-based actions, so the controller can
            // tell which queue the index refers to.
            val queueRev = if (action.isIndexBased) _controllerState.value?.queueRev else null
            link.send(ConnectMessage.Command(id, action, queueRev))
            Pair(id, deferred)
        } ?: return ErrorCode.FAILED
        val startedAt = System.currentTimeMillis()
        // Read again for the log line only; if a state arrived in the meantime, it can differ from
        // the value that was sent.
        val queueRev = if (action.isIndexBased) _controllerState.value?.queueRev else null

        val result = withTimeoutOrNull(timeoutMs) {
            // Wrapping is needed because withTimeoutOrNull signals a timeout with null, while a
            // null ErrorCode means an ack.
            Reply(deferred.await())
        }
        val finalResult = if (result != null) result.delivery else ErrorCode.FAILED
        // Dropping the timed-out id means a late Ack or Error finds no entry and is ignored.
        if (result == null) withContext(SerialDispatcher.dispatcher) { pendingRequests.remove(id) }

        LinkLogger.info("to ${_statusText.value}: ${action.name} (id $id, queueRev ${queueRev ?: "none"}) ${finalResult?.code ?: "ack"}${if (result == null) " (no answer in $timeoutMs ms)" else ""} in ${System.currentTimeMillis() - startedAt} ms")
        return finalResult
    }

    /**
     * Same request pattern as sendCommand, but the local state is not changed ahead of the reply.
     */
    suspend fun sendMark(item: ItemMark, timeoutMs: Long = 10000): ErrorCode? {
        val (id, deferred) = withContext(SerialDispatcher.dispatcher) {
            val link = linkSession
            if (link == null || (!link.isOpen)) return@withContext null
            val id = nextRequestId++
            val deferred = CompletableDeferred<ErrorCode?>()
            pendingRequests[id] = Pair(System.currentTimeMillis(), deferred)
            lastCommand = Pair("mark", System.currentTimeMillis())

            link.send(ConnectMessage.Mark(id, item))
            Pair(id, deferred)
        } ?: return ErrorCode.FAILED
        val startedAt = System.currentTimeMillis()
        val result = withTimeoutOrNull(timeoutMs) {
            Reply(deferred.await())
        }
        val finalResult = if (result != null) result.delivery else ErrorCode.FAILED
        if (result == null) withContext(SerialDispatcher.dispatcher) { pendingRequests.remove(id) }

        LinkLogger.info("to ${_statusText.value}: mark (id $id) ${item.itemId} ${finalResult?.code ?: "ack"}${if (result == null) " (no answer in $timeoutMs ms)" else ""} in ${System.currentTimeMillis() - startedAt} ms")
        return finalResult
    }

    /**
     * Same pattern, with a longer default wait of 15000 ms.
     */
    suspend fun sendPlayRadio(station: ConnectStation, timeoutMs: Long = 15000): ErrorCode? {
        val (id, deferred) = withContext(SerialDispatcher.dispatcher) {
            val link = linkSession
            if (link == null || (!link.isOpen)) return@withContext null
            val id = nextRequestId++
            val deferred = CompletableDeferred<ErrorCode?>()
            pendingRequests[id] = Pair(System.currentTimeMillis(), deferred)
            lastCommand = Pair("playRadio", System.currentTimeMillis())

            link.send(ConnectMessage.Radio(id, station))
            Pair(id, deferred)
        } ?: return ErrorCode.FAILED
        val startedAt = System.currentTimeMillis()
        val result = withTimeoutOrNull(timeoutMs) {
            Reply(deferred.await())
        }
        val finalResult = if (result != null) result.delivery else ErrorCode.FAILED
        if (result == null) withContext(SerialDispatcher.dispatcher) { pendingRequests.remove(id) }

        LinkLogger.info("to ${_statusText.value}: playRadio (id $id) station ${station.id} ${finalResult?.code ?: "ack"}${if (result == null) " (no answer in $timeoutMs ms)" else ""} in ${System.currentTimeMillis() - startedAt} ms")
        return finalResult
    }

    // Optimistically applies a command to the local state before the controller confirms it.
    private fun applyCommand(action: PlaybackAction) {
        // With no state yet there is nothing to adjust, and the command is only sent.
        val state = _controllerState.value ?: return
        // Taken before the change, so a Pause freezes the position where playback was estimated to
        // be, and a Play resumes from that point.
        val now = estimatePosition()
        val updated = when (action) {
            is PlaybackAction.Play -> state.copy(status = PlaybackState.PLAYING, positionMs = now)
            is PlaybackAction.Pause -> state.copy(status = PlaybackState.PAUSED, positionMs = now)
            is PlaybackAction.Stop -> state.copy(status = PlaybackState.PAUSED, positionMs = now)
            is PlaybackAction.Toggle -> {
                val newState = if (state.status == PlaybackState.PLAYING) PlaybackState.PAUSED else PlaybackState.PLAYING
                state.copy(status = newState, positionMs = now)
            }
            is PlaybackAction.Seek -> state.copy(positionMs = action.positionMs)
            is PlaybackAction.SetRepeat -> state.copy(repeatMode = action.mode)
            is PlaybackAction.Shuffle -> state.copy(shuffle = action.on)
            is PlaybackAction.Volume -> state.copy(volume = action.volume)
            else -> return
        }
        // Resetting the update time makes later estimates count from this edit, not from the last
        // controller message.
        lastUpdateTime = System.currentTimeMillis()
        _controllerState.value = updated
        onStateChanged?.invoke()
    }

    /**
     * Attempt counts from 0; each Unreachable outcome waits and recurses with attempt + 1 inside
     * the same job.
     */
    private suspend fun attemptHandshake(attempt: Int) {
        if (!running) return
        val runner = handshakeRunner
        val controller: Connection
        val link = if (runner != null) {
            LinkLogger.info("guest handshake with ${_statusText.value} started (attempt ${attempt + 1})")
            controller = controllerFactory()
            pendingController = controller
            runner(controller)
        } else {
            // Without a signed-in identity, pairing is reported as refused and no controller is
            // created.
            val identity = userProvider() ?: run {
                _linkState.value = LinkState.Refused(RefusalCode.NOT_SIGNED_IN)
                return
            }
            LinkLogger.info("handshake with ${_statusText.value} started (attempt ${attempt + 1})")
            controller = controllerFactory()
            pendingController = controller
            ConnectPairingClient.connect(controller, linkConfig, identity)
        }
        // Cleared only if leave() has not already replaced or dropped it.
        if (pendingController === controller) pendingController = null
        // If leave() ran during the handshake, its result is discarded and the controller closed.
        if (!running) {
            controller.close()
            return
        }

        when (link) {
            is Outcome.Accepted -> {
                if (link.payload.name.isNotEmpty()) _statusText.value = link.payload.name
                val ls = LinkSession(link.payload, controller, link.status, timing)
                // Frames from the new session feed handleMessage; its close feeds onLinkClosed,
                // which is passed the session so a stale one can be recognised.
                ls.onFrame = { handleMessage(it) }
                ls.onClose = { onLinkClosed(ls, it) }
                linkSession = ls
                ls.start()
                _linkState.value = LinkState.Connected
                LinkLogger.info("link to ${link.payload.name} (${link.payload.id}) live")
            }
            is Outcome.Refused -> {
                // A refusal stops all further attempts, unlike an unreachable controller.
                _linkState.value = LinkState.Refused(link.refusal)
                LinkLogger.debug("handshake with ${_statusText.value} refused: ${link.refusal.code}")
                running = false
                onGaveUp?.invoke()
            }
            is Outcome.Unreachable -> {
                // With retryDelays [1000, 2000], attempts 0 and 1 wait 1000 and 2000 ms; attempt 2
                // gets null, so the state becomes Lost and the log reports 3 attempts.
                val retryDelay = retryDelays.getOrNull(attempt)
                if (retryDelay == null) {
                    _linkState.value = LinkState.Lost
                    LinkLogger.debug("gave up on ${_statusText.value} after ${retryDelays.size + 1} attempts")
                    running = false
                    onGaveUp?.invoke()
                    return
                }
                // Connecting is shown only on the first failure before any state was ever
                // received; after that it is Reconnecting.
                _linkState.value = if (attempt == 0 && _controllerState.value == null) LinkState.Connecting else LinkState.Reconnecting
                LinkLogger.info("${_statusText.value} unreachable; trying again in $retryDelay ms")
                delay(retryDelay)
                attemptHandshake(attempt + 1)
            }
        }
    }

    /**
     * A close with no error counts as final and gives up; a close with an error starts a new
     * handshake chain from attempt 0.
     */
    private fun onLinkClosed(link: LinkSession, error: Throwable?) {
        // Only clears the field if this is still the current session, so a replacement session is
        // left in place.
        if (linkSession === link) linkSession = null
        failPendingRequests()
        if (!running) {
            _linkState.value = LinkState.Idle
            return
        }
        if (error == null) {
            _linkState.value = LinkState.Lost
            running = false
            onGaveUp?.invoke()
            return
        }
        _linkState.value = LinkState.Reconnecting
        LinkLogger.info("link to ${_statusText.value} stale; reconnecting")
        val job = scope.launch {
            attemptHandshake(0)
        }
        watchdogJob = job
        job.invokeOnCompletion {
            scope.launch { if (watchdogJob === job) watchdogJob = null }
        }
    }

    private fun failPendingRequests() {
        // The map is snapshotted and emptied before any waiter is completed, so no completion sees
        // the old entries.
        val pending = pendingRequests.values.toList()
        pendingRequests.clear()
        for ((_, deferred) in pending) {
            deferred.complete(ErrorCode.FAILED)
        }
    }

    /**
     * Must run before the new state is stored, because it compares against the previous one to
     * flag a track change.
     */
    private fun logState(label: String, state: ConnectState) {
        val now = System.currentTimeMillis()
        val last = lastCommand
        val sinceInput = if (last != null) "${now - last.second} ms after ${last.first}" else "no command yet"
        val prev = _controllerState.value
        val nameChanged = prev == null || prev.index != state.index || prev.queueRev != state.queueRev
        LinkLogger.info("$label from ${_statusText.value}: index ${state.index} queueRev ${state.queueRev} status ${state.status.wire}${if (nameChanged) " (track moved)" else ""}, $sinceInput")
    }

    private fun handleMessage(message: ConnectMessage) {
        when (message) {
            is ConnectMessage.State -> {
                logState("state", message.state)
                lastUpdateTime = System.currentTimeMillis()
                _controllerState.value = message.state
                onStateChanged?.invoke()
            }
            is ConnectMessage.Delta -> {
                val prev = _controllerState.value
                // A delta carries no queue and is only valid on the same queue revision; without a
                // matching earlier state it is dropped and a full state is requested.
                if (prev == null || prev.queueRev != message.state.queueRev) {
                    LinkLogger.info("delta from ${_statusText.value} on queueRev ${message.state.queueRev}, holding ${prev?.queueRev ?: -1}; asking for a resync")
                    linkSession?.send(ConnectMessage.Resync)
                    return
                }
                logState("delta", message.state)
                lastUpdateTime = System.currentTimeMillis()
                // The queue held from the last full state is kept.
                _controllerState.value = message.state.copy(queue = prev.queue)
                onStateChanged?.invoke()
            }
            is ConnectMessage.Ack -> {
                // An unknown id, for example one already dropped after a timeout, is ignored.
                val pending = pendingRequests.remove(message.id)
                if (pending != null) {
                    lastRoundTripMs = System.currentTimeMillis() - pending.first
                    pending.second.complete(null)
                }
            }
            is ConnectMessage.Error -> {
                val pending = pendingRequests.remove(message.id)
                pending?.second?.complete(message.code)
            }
            is ConnectMessage.Bye -> {
                // The controller's stated reason is kept for the UI; closing the link is left to
                // the session's close callback.
                lastNotice = message.reason
            }
            else -> {}
        }
    }

    /**
     * Lets a null ErrorCode (an ack) be told apart from a timeout in the send methods.
     */
    private class Reply(val delivery: ErrorCode?)
}
