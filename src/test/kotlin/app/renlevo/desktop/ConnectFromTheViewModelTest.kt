/*
 * Drives Send-To and Connect from AppController against a ConnectListener in this JVM, bound to
 * loopback, whose SessionHub hands requests to OtherPlayer. OtherPlayer records each
 * PlaybackAction and answers status requests with its current state, so a test can set what the
 * far side plays and read what it was told. The peer is opened from the listener when the test
 * instance is built. stop() halts playback, closes the listener and cancels the scope. Both tests
 * sign in to a live server with the demo account.
 */
package app.renlevo.desktop

import app.renlevo.android.api.link.ConnectListener
import app.renlevo.android.api.link.Identity
import app.renlevo.android.api.link.RequestHandler
import app.renlevo.android.api.link.SessionHub
import app.renlevo.android.api.peer.SendToPeer
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.connect.ConnectQueueItem
import app.renlevo.android.model.connect.ConnectState
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.PlaybackAction
import app.renlevo.android.model.connect.PlaybackState
import app.renlevo.android.model.json.ShareLink
import app.renlevo.desktop.player.heldForTheRun
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Send-To and Connect from the view model to another RenleVo of the same account: its listener and
 * a player that keeps what it is told, on loopback.
 */
class ConnectFromTheViewModelTest {
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    /**
     * The actions list is thread-safe because requests arrive on the listener's threads; only
     * Pause changes the state, to PAUSED, and returning null reports no error.
     */
    private class OtherPlayer : RequestHandler {
        val actions = CopyOnWriteArrayList<PlaybackAction>()
        // Volatile because the test thread replaces it while the listener reads it.
        @Volatile var state = ConnectState(PlaybackState.IDLE, 0, 0, 0, false, RepeatMode.OFF, 80, queueRev = 0, queue = emptyList(), sentAtMs = 0)
        // Each reply carries the current time in sentAtMs.
        override suspend fun fetchStatus() = state.copy(sentAtMs = System.currentTimeMillis())
        override suspend fun sendRequest(action: PlaybackAction): ErrorCode? {
            actions += action
            if (action == PlaybackAction.Pause) state = state.copy(status = PlaybackState.PAUSED)
            return null
        }
    }

    private val other = OtherPlayer()
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * The share link names the same server and demo account that this instance signs in to.
     */
    private val listener = ConnectListener(
        Identity("other-device", "Other PC", "linux"), SessionHub(other), { true },
        { ShareLink.createLink("demo", listOf(server), "demo") }, bindAddress = loopback,
    )
    /**
     * The peer points at the loopback address the listener is bound to.
     */
    private val peer = SendToPeer("other-device", "Other PC", "linux", loopback.hostAddress, listener.open("Other PC"))

    @AfterTest
    fun stop() {
        app.player.stopPlayback()
        listener.close()
        scope.cancel()
    }

    /**
     * Polls every 50 ms; withTimeout throws if the check does not hold within 20 s.
     */
    private suspend fun waitFor(what: String, check: () -> Boolean) =
        withTimeout(20_000) { while (!check()) delay(50) }.also { assertTrue(check(), what) }

    @Test
    fun theQueueIsSentToTheOtherInstance() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(server, "demo", "demo")))
        val songs = app.loadAllSongs().take(3)
        // Starts at index 1, which the transfer payload must carry.
        app.playTracks(songs, 1)
        var sent = false
        app.sendTo(peer) { sent = true }
        waitFor("sent") { sent }
        // single() fails if sending produced no Transfer or more than one.
        val transfer = other.actions.filterIsInstance<PlaybackAction.Transfer>().single()
        assertEquals(songs.map { it.id }, transfer.payload.trackIds)
        assertEquals(1, transfer.payload.index)
        assertTrue(!app.player.state.value.isPlaying, "the queue plays there, not here")
    }

    @Test
    fun theOtherInstanceIsControlledAndItsMusicContinuesHere() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(server, "demo", "demo")))
        val songs = app.loadAllSongs().take(3)
        // Its queue starts with a song this server lacks; songs[1] plays there.
        other.state = other.state.copy(
            status = PlaybackState.PLAYING, positionMs = 3_000, durationMs = 60_000, queueRev = 1,
            queue = listOf(ConnectQueueItem("no-such-song", "Gone")) + songs.map { ConnectQueueItem(it.id, it.title) }, index = 2,
        )
        // Selection without handoff: the other instance keeps its own queue, and this one follows
        // it.
        app.connectSession.selectPeer(peer, withHandoff = false)
        // Its queue is [no-such-song, songs[0], songs[1], songs[2]] at index 2, so songs[1] is the
        // track expected next.
        waitFor("controlling the other instance") { app.connectSession.selectedKeyFlow.value == peer.id && app.player.state.value.isPlaying }
        // The bar shows what plays there, not the queue this computer had.
        waitFor("its track shows here") { app.player.state.value.currentTrack?.id == songs[1].id }

        // The player's own play/pause now drives the other instance.
        app.player.togglePlayback()
        // While the peer is selected, toggling playback sends Pause there, and OtherPlayer records
        // it.
        waitFor("paused there") { PlaybackAction.Pause in other.actions }

        // Continue here: its queue plays on this computer from its track.
        app.connectSession.restoreSelection()
        // Restoring clears the selected key. The expected queue is the three songs only, so the
        // entry this server lacks is dropped, and playback resumes at songs[1].
        waitFor("continued here") {
            app.connectSession.selectedKeyFlow.value == null && app.player.state.value.queue.map { it.id } == songs.map { it.id } &&
                app.player.state.value.currentTrack?.id == songs[1].id
        }
    }
}
