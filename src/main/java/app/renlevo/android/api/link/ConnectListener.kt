package app.renlevo.android.api.link

import app.renlevo.android.api.peer.SendToSession
import app.renlevo.android.model.json.ShareLink
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The TCP port that other devices reach this one on, announced over mDNS through [discovery]. The
 * first frame of each accepted connection decides its way ([Fetcher]): a Listen Together guest
 * hello goes to the hosted session that [together] returns; any other hello is a Connect
 * controller, paired by [ConnectPairingClient.connectWith] and attached to [hub].
 */
class ConnectListener(
    private val identity: Identity,
    private val hub: SessionHub,
    private val receiving: suspend () -> Boolean,
    private val shareLink: suspend () -> ShareLink?,
    private val discovery: SendToSession? = null,
    private val port: Int = 0,
    private val bindAddress: InetAddress? = null,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var socket: ServerSocket? = null

    /** The hosted Listen Together session, if any. */
    @Volatile var together: () -> ListenTogetherSession? = { null }

    /** The port while open. */
    val localPort: Int? get() = socket?.localPort

    /** Opens the port and announces it as [name]; returns the port. */
    @Synchronized
    fun open(name: String): Int {
        socket?.let { return it.localPort }
        val server = ServerSocket(port, 50, bindAddress)
        socket = server
        scope.launch {
            while (!server.isClosed) {
                val accepted = runCatching { server.accept() }.getOrNull() ?: break
                scope.launch { serve(SocketConnection(accepted)) }
            }
        }
        discovery?.connect(name, server.localPort, mapOf("id" to identity.deviceId, "name" to name, "kind" to identity.kind))
        LinkLogger.info("listening on port ${server.localPort}")
        return server.localPort
    }

    /** Stops listening and the announcement. */
    @Synchronized
    fun close() {
        val server = socket ?: return
        socket = null
        runCatching { server.close() }
        discovery?.disconnect()
    }

    private suspend fun serve(conn: Connection) {
        when (val first = Fetcher.fetch(conn)) {
            is Fetcher.FetchResult.Present -> {
                val session = together()
                if (session == null || session.isClosed) first.connection.close() else session.admitGuest(first.connection)
            }
            is Fetcher.FetchResult.Absent ->
                when (val outcome = ConnectPairingClient.connectWith(first.connection, identity, receiving, shareLink)) {
                    is Outcome.Accepted -> hub.attach(LinkSession(outcome.payload, first.connection, outcome.status))
                    is Outcome.Refused -> LinkLogger.info("refused a controller: ${outcome.refusal.code}")
                    Outcome.Unreachable -> LinkLogger.debug("a controller went away mid-handshake")
                }
            Fetcher.FetchResult.Gone -> Unit
        }
    }
}
