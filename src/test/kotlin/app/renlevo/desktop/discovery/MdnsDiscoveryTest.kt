package app.renlevo.desktop.discovery

import app.renlevo.android.api.link.ConnectListener
import app.renlevo.android.api.link.Identity
import app.renlevo.android.api.link.ListenTogetherManager
import app.renlevo.android.api.link.RemoteSession
import app.renlevo.android.api.link.RequestHandler
import app.renlevo.android.api.link.SessionHub
import app.renlevo.android.api.link.ListenTogetherSession.ItemStatus.Pending
import app.renlevo.android.api.link.ListenTogetherSession.ItemStatus.Played
import app.renlevo.android.api.link.ListenTogetherSession.ItemStatus.Refused
import app.renlevo.android.api.link.TogetherSession
import app.renlevo.android.api.link.unavailableQueuedTrackWarning
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.connect.ConnectQueueItem
import app.renlevo.android.model.connect.ConnectState
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.ListenTogetherCode
import app.renlevo.android.model.connect.ListenTogetherInvite
import app.renlevo.android.model.connect.PlaybackAction
import app.renlevo.android.model.connect.PlaybackState
import app.renlevo.android.model.json.AutoAdvanceGate
import java.net.InetAddress
import kotlin.test.Test
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Two instances on one machine: the host announces _renlevo._tcp over mDNS, the other sees it and
 * joins its Listen Together session from the invite link.
 */
class MdnsDiscoveryTest {
    private val applied = kotlinx.coroutines.channels.Channel<PlaybackAction>(kotlinx.coroutines.channels.Channel.UNLIMITED)
    private val inserted = java.util.concurrent.CopyOnWriteArrayList<String>()
    @Volatile private var hostIndex = 0
    private val player = object : RequestHandler {
        override suspend fun fetchStatus() = ConnectState(
            PlaybackState.PLAYING, 30_000, 180_000, hostIndex, false, RepeatMode.OFF, 80,
            queueRev = 1, queue = listOf(ConnectQueueItem("s1", "First")) + inserted.map { ConnectQueueItem(it, "Host's $it") }, sentAtMs = System.currentTimeMillis(),
        )
        // A song the host's server lacks can't be added.
        override suspend fun sendRequest(action: PlaybackAction): ErrorCode? =
            if ((action as? PlaybackAction.QueueInsert)?.ids == listOf("gone")) ErrorCode.FAILED else null.also { applied.trySend(action); inserted += (action as? PlaybackAction.QueueInsert)?.ids.orEmpty() }
    }

    private fun instance(id: String, name: String, mdns: MdnsDiscovery): ListenTogetherManager {
        val me = Identity(id, "$name PC", "linux")
        val listener = ConnectListener(me, SessionHub(player), { true }, { null }, mdns)
        return ListenTogetherManager(me, name, player, { listOf("https://music.example.org") }, mdns, listener)
    }

    @Test
    fun aHostIsSeenAndJoinedByTheOtherInstance() = runBlocking {
        val loopback = { listOf(InetAddress.getLoopbackAddress()) }
        val hostMdns = MdnsDiscovery(hostSuffix = "-a", addresses = loopback)
        val guestMdns = MdnsDiscovery(hostSuffix = "-b", addresses = loopback)
        val host = instance("host-device", "Host", hostMdns)
        val guest = instance("guest-device", "Guest", guestMdns)
        val together = TogetherSession(guest, RemoteSession("guest-device", guest.peers, { null }), joinReplyTimeoutMillis = 15_000)
        val playerScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default)
        try {
            // The guest browses first: a host that announces itself while the guest's few queries are
            // under way may answer none of them, and is then seen by its announcements.
            guest.start(AutoAdvanceGate.Trigger.PICKER_APPEARED)
            val session = host.currentSession()!!
            // A service shows first under its instance name, then with its TXT id once that resolves.
            val seen = withTimeout(20_000) { guest.peers.first { it.any { p -> p.id == "host-device" } } }.single { it.id == "host-device" }
            assertEquals("Host", seen.name)
            assertEquals("linux", seen.kind)
            assertEquals(host.hostPort, seen.port)

            val wrong = ListenTogetherInvite(ListenTogetherCode.generate(), "host-device").toUrl()
            assertEquals(TogetherSession.JoinResult.NoHostFound, together.joinSession(wrong))
            assertEquals(TogetherSession.JoinResult.Joined, together.joinSession(session.buildInvite().toUrl()))
            val joined = together.hostState.value!!
            val state = withTimeout(5_000) { joined.link.controllerState.first { it != null } }!!
            assertEquals(PlaybackState.PLAYING, state.status)
            assertEquals("Guest", withTimeout(5_000) { session.guests.first { it.isNotEmpty() } }.single().name)
            // A song menu's Play Next and Add to Queue on the guest go to the host's queue.
            app.renlevo.desktop.scenes.ListenTogetherProvider.session = together
            val guestPlayer = app.renlevo.desktop.player.PlayerController(playerScope)
            app.renlevo.desktop.queueNext(guestPlayer, app.renlevo.desktop.scenes.Notifier(), listOf(app.renlevo.android.model.Track("s2", "Second")))
            assertEquals(PlaybackAction.QueueInsert(listOf("s2"), next = true), withTimeout(5_000) { applied.receive() })
            app.renlevo.desktop.queueLast(guestPlayer, app.renlevo.desktop.scenes.Notifier(), listOf(app.renlevo.android.model.Track("s3", "Third")))
            assertEquals(PlaybackAction.QueueInsert(listOf("s3"), next = false), withTimeout(5_000) { applied.receive() })
            assertEquals(emptyList(), guestPlayer.state.value.queue)
            // The guest keeps them as its suggestions, still to play; one the host can't add is refused, and the view warns of it.
            app.renlevo.desktop.queueLast(guestPlayer, app.renlevo.desktop.scenes.Notifier(), listOf(app.renlevo.android.model.Track("gone", "Gone")))
            val refused = withTimeout(5_000) { together.unavailableQueuedTrackWarning.first { it != null } }!!
            assertEquals(listOf("gone"), refused.map { it.id })
            assertEquals(listOf("s2" to Pending, "s3" to Pending, "gone" to Refused), together.guestQueue.value!!.map { it.track.id to it.status })
            // The guest's view heads with its next suggestion still to play on the host, and warns of the one refused.
            withTimeout(5_000) { joined.link.controllerState.first { s -> s?.queue?.any { it.id == "s2" } == true } }
            app.renlevo.desktop.scenes.ListenTogetherController.setState(app.renlevo.desktop.scenes.ListenTogetherController.ListenTogetherState.Guest)
            val scene = androidx.compose.ui.ImageComposeScene(600, 1400) { app.renlevo.desktop.RenleVoDesktopTheme { app.renlevo.desktop.scenes.ListenTogetherHost(together, emptyList(), 0) } }
            try {
                repeat(2) { scene.render() }
                val texts = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                assertTrue("Host's s2" in texts && "Stop Following" in texts && texts.any { it.startsWith("Some suggested songs are not available") }, texts.toString())
            } finally {
                scene.close()
                app.renlevo.desktop.scenes.ListenTogetherController.clear()
            }
            // Once the host plays it, a suggestion is no longer pending.
            hostIndex = 1
            assertEquals(listOf(Played, Pending, Refused), withTimeout(5_000) { together.guestQueue.first { it!!.first().status == Played } }!!.map { it.status })
        } finally {
            app.renlevo.desktop.scenes.ListenTogetherProvider.session = null
            playerScope.cancel()
            together.detach(silent = true)
            host.stop()
            hostMdns.shutdown()
            guestMdns.shutdown()
        }
    }
}
