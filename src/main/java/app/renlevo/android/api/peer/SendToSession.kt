package app.renlevo.android.api.peer

/**
 * The platform half of Send-To: discovering peers and connecting to one.
 */
interface SendToSession {
    /** Start discovery; [callback] receives the current list of peers. */
    fun observePeers(callback: (List<SendToPeer>) -> Unit)
    /** Tear down discovery. */
    fun stopDiscovery()
    /** Open the session to a peer at [host]:[port]. */
    fun connect(host: String, port: Int, headers: Map<String, String>)
    /** Connection state updates; defaulted no-op for sessions that report none. */
    fun observeConnectionState(callback: (String) -> Unit) = Unit
    /** Tear down the connection. */
    fun disconnect()
}
