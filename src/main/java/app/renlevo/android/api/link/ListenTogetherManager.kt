package app.renlevo.android.api.link

import app.renlevo.android.api.peer.SendToPeer
import app.renlevo.android.api.peer.SendToSession
import app.renlevo.android.model.connect.ConnectUtils
import app.renlevo.android.model.json.AutoAdvanceGate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Listen Together on this device. Hosting opens [listener]'s port, whose guest connections go to
 * [ListenTogetherSession.admitGuest], announced over mDNS with this device's id, name and kind; the
 * peers that [discovery] sees are the hosts a guest may join.
 * [servers] are the signed-in server addresses, shared by host and guest as hashed tags.
 */
class ListenTogetherManager(
    val identity: Identity,
    val displayName: String,
    private val client: RequestHandler,
    private val servers: () -> List<String>,
    private val discovery: SendToSession?,
    private val listener: ConnectListener,
) {
    private val _sessionState = MutableStateFlow<ListenTogetherSession?>(null)
    val sessionState: StateFlow<ListenTogetherSession?> = _sessionState.asStateFlow()
    private val _peers = MutableStateFlow<List<SendToPeer>>(emptyList())
    val peers: StateFlow<List<SendToPeer>> = _peers.asStateFlow()
    @Volatile private var browsing = false

    /** Hashed ids of the signed-in servers; empty when signed out. */
    val serverList: List<String> get() = ConnectUtils.uniqueHashes(servers())

    /** The port guests connect to while hosting. */
    val hostPort: Int? get() = listener.localPort

    /** Starts watching for hosts on the network. */
    fun start(trigger: AutoAdvanceGate.Trigger) {
        if (browsing || discovery == null) return
        browsing = true
        LinkLogger.debug("Listen Together: looking for hosts (${trigger.name.lowercase()})")
        discovery.observePeers { found -> _peers.value = found.filter { it.id != identity.deviceId } }
    }

    /** The hosted session, opened on the listener's port when none is open. Null when signed out. */
    @Synchronized
    fun currentSession(): ListenTogetherSession? {
        _sessionState.value?.takeIf { !it.isClosed }?.let { return it }
        if (serverList.isEmpty()) return null
        val session = ListenTogetherSession(client, identity, displayName, tagsProvider = { serverList })
        session.onEmpty = { _sessionState.compareAndSet(session, null) }
        _sessionState.value = session
        listener.together = { _sessionState.value }
        val port = listener.open(displayName)
        LinkLogger.info("Listen Together: hosting on port $port")
        return session
    }
    /** Ends hosting. */
    fun stop() {
        _sessionState.value?.close()
    }

    /** Shows [message] in the protocol log. */
    fun sendMessage(message: String) {
        LinkLogger.info("Listen Together: $message")
    }

    /** Ends hosting once no server is signed in any more. */
    fun endActiveIfNoServers() {
        if (serverList.isEmpty()) stop()
    }
}
