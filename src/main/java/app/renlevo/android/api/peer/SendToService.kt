package app.renlevo.android.api.peer

import app.renlevo.android.api.link.LinkLogger
import app.renlevo.android.model.json.AutoAdvanceGate
import app.renlevo.android.model.json.SendToMessage
import app.renlevo.android.model.json.SendToPayload
import app.renlevo.android.model.json.ShareLink
import java.net.ServerSocket
import java.net.SocketException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SendToService(
    private val deviceId: String,
    private val advertiser: SendToSession,
    private val logSink: (String) -> Unit,
) {

    /**
     * SupervisorJob keeps one failed connection coroutine from cancelling the others. IO suits the
     * blocking accept() calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards target, serverSocket and active.
     */
    private val lock = Any()

    private var target: SendTarget? = null
    private var serverSocket: ServerSocket? = null
    private var active = false

    // Whether incoming sends are accepted. Off closes the listener; outgoing sends are not affected.
    @Volatile
    private var advertising = true

    private val peersState = MutableStateFlow<List<SendToPeer>>(emptyList())
    val peers: StateFlow<List<SendToPeer>> = peersState.asStateFlow()

    private val discovery: DiscoveryController = DiscoveryController(
        discovery = advertiser,
        tag = "sendto",
        source = "Send to",
        isEmpty = { peersState.value.isEmpty() },
        onPeers = { updatePeers(it) },
        schedule = { delayMillis, action -> scope.launch { delay(delayMillis); action() } },
    )

    // Each time a new subscriber starts watching the peer list, the discovery controller is told
    // that the picker appeared.
    init {
        scope.launch {
            // Only a rise in the subscriber count counts as a new picker. For example, going from
            // 1 to 2 fires, and going from 2 to 1 does not.
            var last = 0
            peersState.subscriptionCount.collect { count ->
                if (count > last) dispatchEvent(AutoAdvanceGate.Trigger.PICKER_APPEARED)
                last = count
            }
        }
    }

    // The id of the peer a send is currently going to, or null when no send is running.
    private val recipientState = MutableStateFlow<String?>(null)
    val recipient: StateFlow<String?> = recipientState.asStateFlow()

    /** Hands a trigger to the discovery controller if the session is active. */
    fun dispatchEvent(trigger: AutoAdvanceGate.Trigger) {
        // Triggers that arrive while inactive, including those from new subscribers before start,
        // are dropped.
        synchronized(lock) { if (active) discovery.handle(trigger) }
    }

    /** Describes where to dial from. Only the first call takes effect. */
    fun setTarget(target: SendTarget) {
        synchronized(lock) {
            if (this.target == null) {
                this.target = target
            }
        }
    }

    /** Turns accepting on or off. Turning it off closes the listener and drops it off the network. */
    fun setAdvertising(value: Boolean) {
        // Written outside the lock and read by connection coroutines, hence @Volatile.
        advertising = value
        synchronized(lock) { if (active) refreshServer() }
    }

    fun start() {
        synchronized(lock) {
            // Without a target there is nothing to advertise, so start does nothing. A second
            // start while active is also a no-op.
            if (target == null || active) return
            active = true
            refreshServer()
            discovery.handle(AutoAdvanceGate.Trigger.BECAME_ACTIVE)
        }
    }

    fun stop() {
        synchronized(lock) {
            if (!active) return
            active = false
            stopServer()
            discovery.stop()
            peersState.value = emptyList()
        }
    }

    private fun refreshServer() {
        if (advertising) {
            // Keeps refreshServer idempotent so repeated calls never open a second listener.
            if (serverSocket == null) {
                startServer()
            }
        } else {
            stopServer()
        }
    }

    private fun startServer() {
        val target = this.target ?: return

        val server = try {
            // Port 0 lets the system pick a free port, which is the port that gets advertised.
            ServerSocket(0)
        } catch (error: Exception) {
            logSink("listener could not be created: $error")
            LinkLogger.info("the Send to listener could not be created (${error.javaClass.simpleName})", tag = "sendto")
            return
        }

        serverSocket = server
        // The kind rides along as advertisement metadata.
        advertiser.connect(target.deviceName, server.localPort, mapOf("v" to "1", "id" to deviceId, "kind" to target.kind))

        logSink("advertising _renlevo._tcp on port ${server.localPort}")

        scope.launch { acceptLoop(server, target) }
    }

    private fun stopServer() {
        val server = serverSocket ?: return
        // Cleared before closing so a later refreshServer sees no listener and can open a fresh
        // one.
        serverSocket = null
        advertiser.disconnect()
        // Closing makes the blocked accept() throw SocketException, which ends that listener's
        // accept loop.
        runCatching { server.close() }
    }

    private suspend fun acceptLoop(server: ServerSocket, target: SendTarget) {
        // The loop checks the socket it was given, not the field, so a loop for a closed listener
        // ends even after a newer listener has replaced it.
        while (!server.isClosed) {
            val sock = try {
                server.accept()
            } catch (error: SocketException) {
                return  // the listener was closed
            }

            // Only peers on the local network may connect.
            if (!RelayClient.isPeerAllowed(sock)) {
                logSink("refused a connection from outside the local network")
                runCatching { sock.close() }
                continue
            }

            // Each connection runs in its own coroutine so accepting continues. mayReceive reads
            // advertising on each call, so turning advertising off also affects connections
            // already open.
            scope.launch {
                RelayClient.runSendLoop(
                    connection = SendToConnection(sock),
                    isEnabled = { advertising },
                    shareLink = target.account,
                    onSend = target.receive,
                    log = { line -> logSink(line); logResult(line) },
                )
            }
        }
    }

    private fun updatePeers(list: List<SendToPeer>) {
        // Drops this device and keeps the first entry for each id, then sorts by name ignoring
        // case. For example, [B(id1), a(id2), B2(id1), self] becomes [a, B].
        val unique = LinkedHashMap<String, SendToPeer>()
        for (peer in list) {
            if (peer.id != deviceId && !unique.containsKey(peer.id)) {
                unique[peer.id] = peer
            }
        }
        peersState.value = unique.values.sortedWith { a, b ->
            String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name)
        }
    }

    suspend fun send(payload: SendToPayload, peer: SendToPeer): SendToState? {
        // These early failures return before recipient is set.
        val target = this.target ?: return reportFailure(peer, SendToState.Unreachable)
        val account = target.account() ?: return reportFailure(peer, SendToState.NotSignedIn)

        recipientState.value = peer.id
        try {
            val failure = RelayClient.exchange(
                payload = payload.toBytes(),
                share = account,
                connect = { RelayClient.openConnection(peer.host, peer.port) },
                hello = SendToMessage.Hello(deviceId, target.deviceName, target.kind),
                log = logSink,
            )

            // A null from exchange means the send succeeded.
            return if (failure == null) {
                logSink("sent to ${peer.name}")
                LinkLogger.debug("sent ${payload.trackIds.size} tracks to ${peer.name} (${peer.kind}, ${peer.id})", tag = "sendto")
                null
            } else {
                reportFailure(peer, failure)
            }
        } finally {
            // Cleared even when the exchange throws or the coroutine is cancelled.
            recipientState.value = null
        }
    }

    private fun reportFailure(peer: SendToPeer, failure: SendToState): SendToState {
        val reason = if (failure is SendToState.Refused) {
            "refused " + failure.refusal.code
        } else {
            failure.javaClass.simpleName
        }

        LinkLogger.info("send to ${peer.name} (${peer.kind}, ${peer.id}) failed: $reason", tag = "sendto")
        return failure
    }

    // Mirrors a relay log line into the log. Only the part before ':' is kept unless the line is about
    // a send from a peer; refusals, failures and sends that ended early go out at the higher level.
    private fun logResult(line: String) {
        // For example, "handshake failed: reset" is logged as "handshake failed" at info level,
        // while a "send from …" line is kept whole.
        val tag = if (line.startsWith("refused a send from") || line.startsWith("send from")) {
            line
        } else {
            line.substringBefore(':')
        }

        if (line.startsWith("refused") || line.contains("failed") || line.contains("ended early")) {
            LinkLogger.info(tag, tag = "sendto")
        } else {
            LinkLogger.debug(tag, tag = "sendto")
        }
    }

    /**
     * What this device advertises and how it handles incoming sends. The account is a closure, not a
     * snapshot, so it is read again on every send.
     */
    class SendTarget(
        val deviceName: String,
        val kind: String,
        val account: () -> ShareLink?,
        val receive: suspend (SendToPayload, String, Long) -> Boolean,
    )
}
