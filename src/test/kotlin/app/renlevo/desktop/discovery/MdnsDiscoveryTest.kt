package app.renlevo.desktop.discovery

import app.renlevo.android.api.link.ConnectListener
import app.renlevo.android.api.link.Identity
import app.renlevo.android.api.link.ListenTogetherManager
import app.renlevo.android.api.link.RequestHandler
import app.renlevo.android.api.link.SessionHub
import app.renlevo.android.model.connect.ConnectState
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.PlaybackAction
import app.renlevo.android.model.json.AutoAdvanceGate
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Two instances on one machine: the host announces _renlevo._tcp over mDNS and the other sees it. */
class MdnsDiscoveryTest {
    private val idle = object : RequestHandler {
        override suspend fun fetchStatus(): ConnectState = error("no guest joins here")
        override suspend fun sendRequest(action: PlaybackAction): ErrorCode? = null
    }

    @Test
    fun aHostIsSeenByTheOtherInstance() = runBlocking {
        val loopback = { listOf(InetAddress.getLoopbackAddress()) }
        val hostMdns = MdnsDiscovery(hostSuffix = "-a", addresses = loopback)
        val guestMdns = MdnsDiscovery(hostSuffix = "-b", addresses = loopback)
        val servers = { listOf("https://music.example.org") }
        val hostId = Identity("host-device", "Host PC", "linux")
        val guestId = Identity("guest-device", "Guest PC", "linux")
        val hostListener = ConnectListener(hostId, SessionHub(idle), { true }, { null }, hostMdns)
        val host = ListenTogetherManager(hostId, "Host", idle, servers, hostMdns, hostListener)
        val guest = ListenTogetherManager(guestId, "Guest", idle, servers, guestMdns, ConnectListener(guestId, SessionHub(idle), { true }, { null }, guestMdns))
        try {
            host.currentSession()!!
            guest.start(AutoAdvanceGate.Trigger.PICKER_APPEARED)
            // A service shows first under its instance name, then with its TXT id once that resolves.
            val seen = withTimeout(20_000) { guest.peers.first { it.any { p -> p.id == "host-device" } } }.single()
            assertEquals("Host", seen.name)
            assertEquals("linux", seen.kind)
            assertEquals(host.hostPort, seen.port)
        } finally {
            host.stop()
            hostListener.close()
            hostMdns.shutdown()
            guestMdns.shutdown()
        }
    }
}
