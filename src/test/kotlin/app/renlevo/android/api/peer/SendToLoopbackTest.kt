/*
 * Sends a queue between two SendToService instances over loopback TCP. The Announcement fake
 * records the port the receiver announces in connect, and the sender is given a SendToPeer on that
 * port, so receiver.start() must run before the peer is built. A sender whose ShareLink is made
 * from the same account values is accepted, and the payload reaches the receiver's callback. A
 * sender from another account gets WRONG_ACCOUNT, and nothing is delivered.
 */
package app.renlevo.android.api.peer

import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.json.ErrorCode
import app.renlevo.android.model.json.SendToPayload
import app.renlevo.android.model.json.ShareLink
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** A queue sent from one device to another over loopback TCP, through both Send-To sessions. */
class SendToLoopbackTest {
    /** Keeps what the session announces instead of putting it on the network. */
    private class Announcement : SendToSession {
        @Volatile var port = 0
        override fun observePeers(callback: (List<SendToPeer>) -> Unit) = Unit
        override fun stopDiscovery() = Unit
        override fun connect(host: String, port: Int, headers: Map<String, String>) { this.port = port }
        override fun disconnect() = Unit
    }

    private val servers = listOf("https://music.example.org")

    @Test
    fun theQueueArrivesAndAnotherAccountIsRefused() = runBlocking {
        val account = ShareLink.createLink("ana", servers, "secret")
        val received = mutableListOf<SendToPayload>()
        val announced = Announcement()
        val receiver = SendToService("device-b", announced) {}
        // The receiver records each payload it is handed and answers true.
        receiver.setTarget(SendToService.SendTarget("B PC", "linux", { account }) { payload, _, _ -> received += payload; true })
        receiver.start()
        try {
            val peer = SendToPeer("device-b", "B PC", "linux", InetAddress.getLoopbackAddress().hostAddress, announced.port)
            val payload = SendToPayload.create(listOf("s1", "s2", "s3"), 1, 42_000, false, RepeatMode.ALL, true, System.currentTimeMillis())!!

            val sender = SendToService("device-a", Announcement()) {}
            // The sender's target also needs a receive callback, which here answers false.
            sender.setTarget(SendToService.SendTarget("A PC", "linux", { ShareLink.createLink("ana", servers, "secret") }) { _, _, _ -> false })
            // null from send means the payload was delivered without error.
            assertNull(sender.send(payload, peer))
            assertEquals(listOf(payload), received)

            val stranger = SendToService("device-c", Announcement()) {}
            stranger.setTarget(SendToService.SendTarget("C PC", "linux", { ShareLink.createLink("bo", servers, "other") }) { _, _, _ -> false })
            assertEquals(SendToState.Refused(ErrorCode.WRONG_ACCOUNT), stranger.send(payload, peer))
            // Still one payload, so the refused send delivered nothing.
            assertEquals(1, received.size)
        } finally {
            receiver.stop()
        }
    }
}
