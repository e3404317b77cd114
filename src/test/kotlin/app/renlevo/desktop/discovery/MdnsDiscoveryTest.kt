package app.renlevo.desktop.discovery

import app.renlevo.android.api.link.Identity
import app.renlevo.android.api.link.ListenTogetherManager
import app.renlevo.android.api.link.RequestHandler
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
        val host = ListenTogetherManager(Identity("host-device", "Host PC", "linux"), "Host", idle, servers, hostMdns)
        val guest = ListenTogetherManager(Identity("guest-device", "Guest PC", "linux"), "Guest", idle, servers, guestMdns)
        try {
            host.currentSession()!!
            guest.start(AutoAdvanceGate.Trigger.PICKER_APPEARED)
            val seen = withTimeout(20_000) { guest.peers.first { it.isNotEmpty() } }.single()
            assertEquals("host-device", seen.id)
            assertEquals("Host", seen.name)
            assertEquals("linux", seen.kind)
            assertEquals(host.hostPort, seen.port)
        } finally {
            host.stop()
            hostMdns.shutdown()
            guestMdns.shutdown()
        }
    }
}
