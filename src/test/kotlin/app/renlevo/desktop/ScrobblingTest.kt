/*
 * Checks play reporting and scrobbling against the music server, signed in as demo/demo, with the
 * controller started as each test instance is built. waitFor polls a condition, then asserts it
 * once more so a timeout fails with its own message. plays reads a song's play count from the
 * server, and playPastHalf starts a song, waits until it really plays, and seeks to 60 % of it.
 * Tests cover the Now Playing list, the threshold and exclusions, and the listening history. They
 * also cover scrobbles queued offline or while the server is away and sent later, and the one
 * scrobble queue that each account keeps.
 */
package app.renlevo.desktop

import app.renlevo.android.api.PendingScrobble
import app.renlevo.android.api.ReachabilityMonitor
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.ExclusionKind
import app.renlevo.android.model.ExclusionRule
import app.renlevo.android.model.ExclusionScope
import app.renlevo.android.model.NowPlayingRules
import app.renlevo.android.model.Track
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.ConnectionState
import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.desktop.scenes.NeverReportMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Plays reported and scrobbled by the view model, against the test music server ($RENLEVO_TEST_SERVER, demo/demo). */
class ScrobblingTest {
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    private val config = ServerConfig(baseUrl = server, username = "demo", password = "demo")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add).also { it.start() }

    @AfterTest
    fun stop() {
        // Playback is stopped before the scope is cancelled.
        app.player.stopPlayback()
        scope.cancel()
    }

    private suspend fun waitFor(what: String, check: suspend () -> Boolean) {
        // runCatching swallows the timeout, so the assertion below fails with the message in what
        // instead of a timeout.
        runCatching { withTimeout(20_000) { while (!check()) delay(100) } }
        assertTrue(check(), what)
    }

    @Test
    fun continueHereListsOtherPlayersAndNotThisOne() = runBlocking {
        assertTrue(app.switchSession(config))
        val api = assertNotNull(app.subsonicApi())
        val (mine, theirs) = app.songs.value.take(2)
        app.playTracks(listOf(mine), 0)
        // A second client, named Kitchen, reports theirs as now playing without submitting a
        // scrobble.
        SubsonicApi(config, OkHttpClient(), clientName = "Kitchen").scrobble(theirs.id, submission = false)
        // Waits until the server lists this player's own song, so both entries are there when the
        // rows are filtered.
        waitFor("the server lists this player's song") { api.fetchNowPlaying().any { it.track.id == mine.id } }
        // Filtering by this client's name and user demo drops this player's own entry.
        val rows = NowPlayingRules.filterAndSort(api.fetchNowPlaying(), api.clientName, "demo").map { it.track.id }
        assertTrue(theirs.id in rows && mine.id !in rows, "$rows")
    }

    /**
     * A song the server gives no play count counts as 0.
     */
    private suspend fun plays(track: Track) = assertNotNull(app.subsonicApi()).loadTrack(track.id).playCount ?: 0

    /** Plays [track] from its start to past half of it, where the default threshold (50 %) lies. */
    private suspend fun playPastHalf(track: Track, first: suspend () -> Unit = {}) {
        app.playTracks(listOf(track), 0)
        // Waits until the song is current and playing with a known position and duration, so the
        // seek below has a length to work from.
        waitFor("${track.title} plays") { app.player.state.value.let { it.isPlaying && it.currentTrack?.id == track.id && it.positionMs > 0 && it.durationMs > 0 } }
        // The hook runs after playback is confirmed and before the seek, so anything it changes is
        // in force when the threshold passes.
        first()
        // Seeks to 60 % of the length: a 200,000 ms song goes to 120,000 ms, past the 50 %
        // threshold.
        app.player.seekTo(app.player.state.value.durationMs * 6 / 10)
    }

    @Test
    fun aPlayIsScrobbledPastItsThresholdAndNotWhenExcluded() = runBlocking {
        assertTrue(app.switchSession(config))
        // The songs at index 2 and 3, away from the first two that other tests play.
        val (played, excluded) = app.songs.value.drop(2).take(2)
        // Both play counts are taken before playing, with the start time and the song at index 6
        // as the one left at its start.
        val (before, start, skipped) = Triple(plays(played) to plays(excluded), System.currentTimeMillis(), app.songs.value[6])
        // A rule left from an earlier run is removed first, so the menu starts by offering to
        // exclude.
        app.exclusionStore.removeExclusion(ExclusionRule(ExclusionKind.SCROBBLE, ExclusionScope.TRACK, excluded.id, excluded.title))
        // The song's menu (a playlist page's, Favorites') keeps it from scrobbling.
        assertNotNull(NeverReportMenu.createItem(excluded)).also { assertEquals("Exclude from Scrobbling", it.label) }.onClick()
        // The menu's label flips to "Include in Scrobbling" once the exclusion is kept.
        waitFor("the song is excluded") { NeverReportMenu.createItem(excluded)?.label == "Include in Scrobbling" }
        app.playTracks(listOf(skipped), 0)
        // skipped only reaches a position above zero before the next song replaces it.
        waitFor("${skipped.title} plays") { app.player.state.value.let { it.isPlaying && it.currentTrack?.id == skipped.id && it.positionMs > 0 } }
        playPastHalf(excluded)
        delay(1_500)
        playPastHalf(played)
        // The count rises by exactly one for the played song.
        waitFor("the play is scrobbled") { plays(played) == before.first + 1 }
        waitFor("the play is in Listening Stats") { app.recentPlays.value.any { it.trackId == played.id && it.playedAtMs >= start } }
        val listened = app.recentPlays.value.filter { it.playedAtMs >= start }.map { it.trackId }
        // Only plays since start count; the song left at its start is absent and the played one is
        // there once.
        assertTrue(listened.count { it == played.id } == 1 && skipped.id !in listened, "Listening Stats count a listen once, a song left at its start never: $listened")
        // The excluded song's count on the server is unchanged.
        assertEquals(before.second, plays(excluded), "the excluded song is not scrobbled")
        // The excluded song is still recorded in the local listening history.
        assertTrue(app.recentPlays.value.any { it.trackId == excluded.id }, "the excluded song is in the listening history")
    }

    @Test
    fun aScrobbleMadeOfflineIsSentWhenOfflineModeEnds() = runBlocking {
        assertTrue(app.switchSession(config))
        val track = app.songs.value[4]
        val before = plays(track)
        // The queue is taken before playing; the same queue must hold and then send the scrobble.
        val queue = app.scrobbleQueues.getCurrent()
        // Offline mode is turned on after playback starts and before the seek, so the scrobble
        // falls due while offline.
        playPastHalf(track) { app.settingsStore.update { it.copy(offlineOnly = true) } }
        waitFor("the scrobble waits in the queue") { queue.loadPending().any { it.trackId == track.id } }
        // Turning offline mode off is what sends the queued scrobble.
        app.settingsStore.update { it.copy(offlineOnly = false) }
        waitFor("the queue is sent") { queue.loadPending().isEmpty() && plays(track) == before + 1 }
    }

    @Test
    fun scrobblesKeptWhileTheServerWasAwayGoOutWhenItIsBack() = runBlocking {
        assertTrue(app.switchSession(config))
        val track = app.songs.value[5]
        val before = plays(track)
        val queue = app.scrobbleQueues.getCurrent()
        // The scrobble is queued directly, as if made while the server was away.
        queue.enqueue(PendingScrobble(track.id, System.currentTimeMillis()))
        val collector = ConnectionStateCollector(kotlin.jvm.internal.Ref.BooleanRef(), app)
        // Moving from UNREACHABLE to CONNECTED is what sends the queue.
        collector.emit(ConnectionState.UNREACHABLE)
        collector.emit(ConnectionState.CONNECTED)
        // Checked with no waiting: sending is done by the time emit returns.
        assertEquals(before + 1, plays(track))
        assertTrue(queue.loadPending().isEmpty())
    }

    @Test
    fun twoRefusedRequestsOfTheServerMarkItAwayAndItsNextAnswerSendsTheScrobblesKept() = runBlocking {
        assertTrue(app.switchSession(config))
        val track = app.songs.value[7]
        val before = plays(track)
        // A port taken and released at once, so requests to it are refused.
        val gone = config.copy(baseUrl = "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}")
        // Another origin's refusals (Last.fm's, say) don't count; the signed-in server's do.
        repeat(2) { runCatching { app.createApi(gone).ping() } }
        assertFalse(ReachabilityMonitor.unreachableFlow.value)
        // Publishing the refused address makes it the signed-in server, so its next two refusals
        // count.
        app.publishConfig(gone)
        repeat(2) { runCatching { app.createApi(gone).ping() } }
        assertTrue(ReachabilityMonitor.unreachableFlow.value)
        app.scrobbleQueues.getCurrent().enqueue(PendingScrobble(track.id, System.currentTimeMillis()))
        app.publishConfig(config)
        // One answer from the server clears the flag and sends the queued scrobble.
        app.createApi(config).ping()
        waitFor("the kept scrobble is sent") { !ReachabilityMonitor.unreachableFlow.value && plays(track) == before + 1 }
    }

    @Test
    fun aSignInThroughTheFormTakesThatAccountsScrobbleQueue() = runBlocking {
        assertTrue(app.switchSession(config))
        val first = app.scrobbleQueues.getCurrent()
        PairingFormConnect(PairingFormState(serverUrl = server.replace("127.0.0.1", "localhost"), username = "demo", password = "demo"), app)(this)
        assertTrue(app.scrobbleQueues.getCurrent() !== first)
    }

    @Test
    fun eachAccountKeepsItsOwnScrobbleQueue() = runBlocking {
        assertTrue(app.switchSession(config))
        val first = app.scrobbleQueues.getCurrent()
        // The same server under another base URL is a separate account with its own queue.
        assertTrue(app.switchSession(config.copy(baseUrl = server.replace("127.0.0.1", "localhost"))))
        val second = app.scrobbleQueues.getCurrent()
        second.enqueue(PendingScrobble("kept", 1L))
        // A scrobble queued for the second account is not seen by the first.
        assertTrue(first !== second && first.loadPending().none { it.trackId == "kept" })
        // The queue is cleared so the kept entry does not linger for later runs.
        second.clearPending()
    }
}
