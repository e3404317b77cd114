/*
 * Runs a host device and its peers in one JVM over loopback TCP. One ConnectListener serves both
 * kinds of peer. Listen Together guests pair with a session code through PairingClient in their
 * handshake. Connect controllers present a ShareLink and are accepted only when it matches the
 * host's account. Each RemoteLinkSession made by link() dials the listener's port and is kept in
 * links, so end() can leave it before the host and listener shut down.
 */
package app.renlevo.android.api.link

import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.connect.ConnectQueueItem
import app.renlevo.android.model.connect.ConnectState
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.RefusalCode
import app.renlevo.android.model.connect.ListenTogetherCode
import app.renlevo.android.model.connect.PlaybackAction
import app.renlevo.android.model.connect.PlaybackState
import app.renlevo.android.model.json.ShareLink
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Two devices in one JVM over loopback TCP: this device's listener serves Listen Together guests
 * and Connect controllers on one port.
 */
class PeerLinkLoopbackTest {
    /** This device's player: two songs that play and seek when told. */
    private class Player : RequestHandler {
        @Volatile var state = ConnectState(
            PlaybackState.PAUSED, 0, 180_000, 0, false, RepeatMode.OFF, 80,
            queueRev = 1, queue = listOf(ConnectQueueItem("s1", "First"), ConnectQueueItem("s2", "Second")), sentAtMs = 0,
        )
        /**
         * Each status read is stamped with the current time in sentAtMs.
         */
        override suspend fun fetchStatus() = state.copy(sentAtMs = System.currentTimeMillis())
        override suspend fun sendRequest(action: PlaybackAction): ErrorCode? {
            // Only a seek changes the fake's state; every action returns null, which means no
            // error.
            if (action is PlaybackAction.Seek) state = state.copy(positionMs = action.positionMs)
            return null
        }
    }

    private val servers = listOf("https://music.example.org")
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * The host's account: a controller's link must be made from the same name, servers and secret
     * to be accepted.
     */
    private val account = ShareLink.createLink("ana", servers, "secret")
    private val player = Player()
    private val me = Identity("host-device", "Host PC", "linux")
    /**
     * bindAddress keeps the listener on the loopback interface only.
     */
    private val listener = ConnectListener(me, SessionHub(player), { true }, { account }, bindAddress = loopback)
    /**
     * The manager is given the same listener, so Listen Together guests are served on the
     * controllers' port.
     */
    private val host = ListenTogetherManager(me, "Host", player, { servers }, null, listener)
    private val links = mutableListOf<RemoteLinkSession>()

    private fun link(handshake: (suspend (Connection) -> Outcome)?, user: ShareLink? = null): RemoteLinkSession {
        // Read at call time, after each test has called host.currentSession() or listener.open().
        val port = listener.localPort!!
        // Each link gets its own device id, numbered by how many links exist, and no retry delays;
        // with a null handshake runner the link is a controller, and the ShareLink from the lambda
        // is what the host checks.
        return RemoteLinkSession(
            "host-device", "Host", "", Identity("other-${links.size}", "Other PC", "linux"), { user },
            retryDelays = emptyList(), handshakeRunner = handshake,
            controllerFactory = { SocketConnection(loopback.hostAddress, port) },
        ).also { links += it }
    }

    /** A Listen Together guest joining with [code], as a guest device's link does. */
    private fun guest(code: ListenTogetherCode) = link({ conn ->
        val guest = Identity("guest-${links.size}", "Guest PC", "linux")
        // Maps each pairing outcome onto the link's Outcome, with the host's device id, name and
        // kind as Meta on acceptance.
        when (val o = PairingClient.pair(conn, guest, "Ana", code, host.serverList)) {
            is PairingClient.PairingOutcome.Accepted -> Outcome.Accepted(o.payload, Meta(o.host.deviceId, o.host.name, o.host.kind))
            is PairingClient.PairingOutcome.Refused -> Outcome.Refused(o.refusal)
            PairingClient.PairingOutcome.Unreachable -> Outcome.Unreachable
        }
    })

    @AfterTest
    fun end() {
        // Links leave first, then the host session stops, then the listener closes.
        links.forEach { it.leave() }
        host.stop()
        listener.close()
    }

    @Test
    fun guestJoinsWithTheCodeAndFollowsPlayAndSeek() = runBlocking {
        // localUser is the code a guest must give to join this session.
        val session = host.currentSession()!!
        val link = guest(session.localUser)
        withTimeout(10_000) { link.startLink() }
        assertEquals(RemoteLinkSession.LinkState.Connected, link.linkState.value)
        // The first published state shows the host's queue and its paused status.
        val first = withTimeout(5_000) { link.controllerState.first { it != null } }!!
        assertEquals(listOf("s1", "s2"), first.queue?.map { it.id })
        assertEquals(PlaybackState.PAUSED, first.status)
        // The host side sees one guest, under the name it paired with.
        withTimeout(5_000) { session.guests.first { it.size == 1 } }
        assertEquals("Ana", session.guests.value.single().name)

        // The host plays from 1:00; the guest hears of it on the next publish.
        player.state = player.state.copy(status = PlaybackState.PLAYING, positionMs = 60_000)
        // The guest sees the change only when the host next publishes, so this waits with a
        // timeout rather than reading once.
        val playing = withTimeout(5_000) { link.controllerState.first { it?.status == PlaybackState.PLAYING } }!!
        assertTrue(playing.positionMs >= 60_000)
        // estimatePosition extrapolates from the last status, so with little time passed it lies
        // between 60 000 and 62 000 ms.
        assertTrue(link.estimatePosition() in 60_000..62_000)
        assertEquals(listOf("s1", "s2"), playing.queue?.map { it.id })
        // A guest may only add songs: a seek of its own is refused.
        assertEquals(ErrorCode.FORBIDDEN, link.sendCommand(PlaybackAction.Seek(5_000)))
    }

    @Test
    fun aWrongCodeIsRefused() = runBlocking {
        host.currentSession()!!
        // A newly generated code that is not the session's gets NO_SESSION, and no controller
        // state is published.
        val link = guest(ListenTogetherCode.generate())
        withTimeout(10_000) { link.startLink() }
        assertEquals(RemoteLinkSession.LinkState.Refused(RefusalCode.NO_SESSION), link.linkState.value)
        assertNull(link.controllerState.value)
    }

    @Test
    fun aControllerOfTheSameAccountSeeksHere() = runBlocking {
        // Opens the listener for controllers, with no Listen Together session.
        listener.open("Host")
        // Built separately from the same name, servers and secret, so acceptance depends on the
        // values and not on the object.
        val controller = link(null, ShareLink.createLink("ana", servers, "secret"))
        withTimeout(10_000) { controller.startLink() }
        assertEquals(RemoteLinkSession.LinkState.Connected, controller.linkState.value)
        withTimeout(5_000) { controller.controllerState.first { it != null } }
        // A controller's seek is accepted with no error and reaches the fake player, unlike a
        // guest's.
        assertNull(controller.sendCommand(PlaybackAction.Seek(90_000)))
        assertEquals(90_000, player.state.positionMs)
        // The new position must also come back in a published status.
        withTimeout(5_000) { controller.controllerState.first { it?.positionMs == 90_000L } }

        // Same name and servers but another secret is refused with BAD_PROOF.
        val stranger = link(null, ShareLink.createLink("ana", servers, "another password"))
        withTimeout(10_000) { stranger.startLink() }
        assertEquals(RemoteLinkSession.LinkState.Refused(RefusalCode.BAD_PROOF), stranger.linkState.value)
    }

    @Test
    fun aVolumeSendThatFailsOnceDoesNotStopLaterOnes() = runBlocking {
        val sent = CopyOnWriteArrayList<Int>()
        // The SupervisorJob and a handler that swallows exceptions keep the failing send from
        // cancelling the scope or failing the test thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ -> })
        // The send throws for 30 and records any other volume.
        val sender = ConflatedSender(scope, 10) { volume -> if (volume == 30) error("link dropped") else sent += volume }
        sender.submit(30)
        // The pause lets the failing send of 30 run before 60 is submitted.
        delay(200)
        sender.submit(60)
        // Polls until 60 is recorded; the timeout fails the test if sending stopped after the
        // error.
        withTimeout(5_000) { while (60 !in sent) delay(10) }
    }
}
