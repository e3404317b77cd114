package app.renlevo.android.api.link

import app.renlevo.android.model.RepeatMode2
import app.renlevo.android.model.connect.ConnectQueueItem
import app.renlevo.android.model.connect.ConnectState
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.ErrorCode2
import app.renlevo.android.model.connect.ListenTogetherCode
import app.renlevo.android.model.connect.PlaybackAction
import app.renlevo.android.model.connect.PlaybackState
import java.net.InetAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** A host and guests in one JVM over loopback TCP, through the Listen Together host and the guest link. */
class ListenTogetherLoopbackTest {
    /** The host's player: a queue of two songs that play and seek when told. */
    private class HostPlayer : RequestHandler {
        @Volatile var state = ConnectState(
            PlaybackState.PAUSED, 0, 180_000, 0, false, RepeatMode2.OFF, 80,
            queueRev = 1, queue = listOf(ConnectQueueItem("s1", "First"), ConnectQueueItem("s2", "Second")), sentAtMs = 0,
        )
        override suspend fun fetchStatus() = state.copy(sentAtMs = System.currentTimeMillis())
        override suspend fun sendRequest(action: PlaybackAction): ErrorCode? = null
    }

    private val servers = listOf("https://music.example.org")
    private val player = HostPlayer()
    private val host = ListenTogetherManager(
        Identity("host-device", "Host PC", "linux"), "Host", player, { servers },
        bindAddress = InetAddress.getLoopbackAddress(),
    )
    private val guests = mutableListOf<RemoteLinkSession>()

    private fun guest(code: ListenTogetherCode): RemoteLinkSession {
        val me = Identity("guest-${guests.size}", "Guest PC", "linux")
        val port = host.hostPort!!
        return RemoteLinkSession(
            "host-device", "Host", code.tag, me, { null }, retryDelays = emptyList(),
            handshakeRunner = { conn ->
                when (val o = PairingClient.pair(conn, me, "Ana", code, host.serverList)) {
                    is PairingClient.PairingOutcome.Accepted -> Outcome.Accepted(o.payload, Meta(o.host.deviceId, o.host.name, o.host.kind))
                    is PairingClient.PairingOutcome.Refused -> Outcome.Refused(o.refusal)
                    PairingClient.PairingOutcome.Unreachable -> Outcome.Unreachable
                }
            },
            controllerFactory = { SocketConnection(InetAddress.getLoopbackAddress().hostAddress, port) },
        ).also { guests += it }
    }

    @AfterTest
    fun end() {
        guests.forEach { it.leave() }
        host.stop()
    }

    @Test
    fun guestJoinsWithTheCodeAndFollowsPlayAndSeek() = runBlocking {
        val session = host.currentSession()!!
        val link = guest(session.localUser)
        withTimeout(10_000) { link.startLink() }
        assertEquals(RemoteLinkSession.LinkState.Connected, link.linkState.value)
        val first = withTimeout(5_000) { link.controllerState.first { it != null } }!!
        assertEquals(listOf("s1", "s2"), first.queue?.map { it.id })
        assertEquals(PlaybackState.PAUSED, first.status)
        withTimeout(5_000) { session.guests.first { it.size == 1 } }
        assertEquals("Ana", session.guests.value.single().name)

        // The host plays from 1:00; the guest hears of it on the next publish.
        player.state = player.state.copy(status = PlaybackState.PLAYING, positionMs = 60_000)
        val playing = withTimeout(5_000) { link.controllerState.first { it?.status == PlaybackState.PLAYING } }!!
        assertTrue(playing.positionMs >= 60_000)
        assertTrue(link.estimatePosition() in 60_000..62_000)
        assertEquals(listOf("s1", "s2"), playing.queue?.map { it.id })
    }

    @Test
    fun aWrongCodeIsRefused() = runBlocking {
        host.currentSession()!!
        val link = guest(ListenTogetherCode.generate())
        withTimeout(10_000) { link.startLink() }
        assertEquals(RemoteLinkSession.LinkState.Refused(ErrorCode2.NO_SESSION), link.linkState.value)
        assertEquals(null, link.controllerState.value)
    }
}
