/*
 * Plays real songs from the test music server through one AppController per test, each on a fresh
 * scope that stop cancels after the test. Each test signs in with switchSession, then drives one
 * path: loading a saved queue, reloading play counts when a setting flips, handing the queue to
 * the jukebox and back, smart shuffle's server fetch, a time-of-day mix session, and the quality
 * parameters of a stream URL. waitFor polls the shared player state, since these effects land
 * asynchronously. Tests that change settings or create playlists undo that in finally.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Bitrate
import app.renlevo.android.model.FileQueueStore
import app.renlevo.android.model.PlayQueueCreator
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.SavedPlayQueuePlayerState
import app.renlevo.android.model.SavedPlayQueueRepository
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SmartShuffleController
import app.renlevo.desktop.player.heldForTheRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The player's glue from the window's jobs, against the test music server ($RENLEVO_TEST_SERVER). */
class PlaybackGlueTest {
    /**
     * The server's address comes from the environment, with a local default.
     */
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    private val config = ServerConfig(baseUrl = server, username = "demo", password = "demo")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    @AfterTest
    fun stop() {
        app.player.stopPlayback()
        scope.cancel()
    }

    /**
     * Polls check every 50 ms for up to 15 s; withTimeout throws on expiry. The assertTrue checks
     * once more after the loop, so a state that flipped back fails with what as its message.
     */
    private suspend fun waitFor(what: String, check: () -> Boolean) =
        withTimeout(15_000) { while (!check()) delay(50) }.also { assertTrue(check(), what) }

    @Test
    fun aSavedQueuePlaysOnWhereItWasSavedAndKeepsItsPlace() = runBlocking {
        app.start()
        assertTrue(app.switchSession(config))
        // The first non-empty sort bucket's first album with more than two songs, so that index 2
        // exists for playIndex below.
        val album = app.albumsBySort.value.values.first { it.isNotEmpty() }.first { (it.songCount ?: 0) > 2 }
        val tracks = assertNotNull(app.loadAlbum(album.id)).second
        // Index 1 starts the second song of the album.
        app.playTracks(tracks, 1)
        waitFor("the second song plays") { app.player.state.value.isPlaying }
        val repository = SavedPlayQueueRepository(FileQueueStore(Files.createTempDirectory("saved-queues").toFile(), "test"))
        val state = app.player.state.value
        // Save Current Queue, as the window's dialog does.
        val saved = assertNotNull(PlayQueueCreator.create("Evening", { "Queue" }, "Queue",
            SavedPlayQueuePlayerState.create(state.queue, 1, 1_500), state.shuffleMode, RepeatMode.ALL, repository))
        // Stops first, so only loading the saved queue can start playback again.
        app.player.stopPlayback()

        // Loads the saved queue that was read back from the repository, running it in this
        // coroutine.
        SavedQueueLoader(assertNotNull(repository.findById(saved.id)), false, app, repository, emptyMap())(this)
        val loaded = app.player.state.value
        assertEquals(tracks.map { it.id } to 1, loaded.queue.map { it.id } to loaded.index)
        assertEquals(RepeatMode.ALL, loaded.repeatMode)
        // Waits for playback at or past the saved 1,500 ms.
        waitFor("it plays on from the saved position") { app.player.state.value.isPlaying && app.player.livePositionMs() >= 1_500 }
        app.player.playIndex(2)
        // Moving to index 2 must be written back to the saved queue in the repository.
        waitFor("the saved queue follows the song that plays") { repository.findById(saved.id)?.index == 2 }
    }

    @Test
    fun thePlayingSongsCountsLoadAgainWhenShowingThePlayCountIsSwitched() = runBlocking {
        app.start()
        assertTrue(app.switchSession(config))
        app.playTracks(listOf(app.songs.value.first()))
        waitFor("the play count shows") { app.trackStats.value?.userPlays != null }
        // Flips the setting whichever way it was; the finally block flips it back.
        app.settingsStore.update { it.copy(showMyPlayCount = !it.showMyPlayCount) }
        try {
            // The counts are asked for anew (the label empties while they load) though the song plays on.
            waitFor("the counts load again") { app.trackStats.value == null }
            waitFor("and show again") { app.trackStats.value?.userPlays != null }
        } finally {
            app.settingsStore.update { it.copy(showMyPlayCount = !it.showMyPlayCount) }
        }
    }

    @Test
    fun thisComputerTakesTheQueueBackFromTheJukebox() = runBlocking {
        app.start()
        assertTrue(app.switchSession(config))
        app.playTracks(listOf(app.songs.value.first()))
        waitFor("the song plays") { app.player.state.value.isPlaying }
        app.toggleJukebox()
        // isRemotePlayback turns true once the jukebox owns the queue.
        waitFor("the jukebox takes the queue") { app.player.isRemotePlayback() }
        // The output picker's This Computer.
        app.playHere()
        // Both are checked together: playback is local again and the jukebox holds no source.
        assertTrue(!app.player.isRemotePlayback() && !app.jukebox.hasSource, "the queue is back on this computer")
    }

    @Test
    fun smartShuffleAsksTheServerForSongsLikeThePlayingOne() = runBlocking<Unit> {
        // Signed in before start, unlike the tests above, which call start first.
        assertTrue(app.switchSession(config))
        // start() hands the player the fetcher of the signed-in server.
        app.start()
        val queue = app.songs.value.take(4)
        val smart = app.player.smartShuffleController
        smart.setActive(true)
        smart.advanceGeneration()
        // The third song starts with time left: it is the seed, fetched through the view model's fetcher from the server.
        val moment = SmartShuffleController.Moment(true, false, false, false, true, 0, 60_000)
        var request: SmartShuffleController.Outcome.Request? = null
        waitFor("a suggestion is asked for") {
            // Keeps the first Request once one comes; any other outcome casts to null and the poll
            // tries again.
            request = request ?: smart.nextCandidate(moment, queue, 2, app.player.pinnedTracks.snapshot()) as? SmartShuffleController.Outcome.Request
            request != null
        }
        assertEquals(queue[2], request!!.seed)
        // fetch runs against the signed-in server and must return at least one song.
        assertTrue(request!!.fetch(request!!.seed).isNotEmpty(), "the server gives songs like ${queue[2].title}")
    }

    @Test
    fun aTimeOfDayMixPlayedFromMadeForYouFollowsTheHour() = runBlocking<Unit> {
        assertTrue(app.switchSession(config))
        val api = assertNotNull(app.currentApi)
        val songs = app.songs.value.map { it.id }
        // nanoTime keeps the names apart between runs; the afternoon mix holds songs 0 to 2, the
        // night mix songs 3 and 4.
        val afternoon = assertNotNull(api.createPlaylist("Mix: Afternoon ${System.nanoTime()}", songs.take(3)))
        val night = assertNotNull(api.createPlaylist("Mix: Night ${System.nanoTime()}", songs.drop(3).take(2)))
        try {
            // The comment strings tag each playlist with its slot, afternoon or night, which the
            // session's slot and its mixes keys are checked against below.
            api.updatePlaylist(afternoon, "nb1:timeofday:afternoon:demo:ready:0", null, emptyList(), emptyList())
            api.updatePlaylist(night, "nb1:timeofday:night:demo:ready:0", null, emptyList(), emptyList())
            // Reloads the playlists after the comment edits, before playMix reads them.
            app.refreshPlaylists()
            // The shelf's play button on the afternoon's mix.
            app.playMix(afternoon)
            // The session that follows the hour (the player swaps it in, PlayerControllerTest): the afternoon's songs, and the night's mix at hand.
            val session = assertNotNull(app.player.mixController.session)
            assertEquals("afternoon" to songs.take(3).toSet(), session.slot to session.songIds)
            // The night entry, fetched by its label, must give songs 3 and 4 in order.
            assertEquals(songs.drop(3).take(2), session.fetch(session.mixes.getValue("night").label).map { it.id })
        } finally {
            api.deletePlaylist(afternoon)
            api.deletePlaylist(night)
        }
    }

    @Test
    fun aStreamAsksForTheSavedStreamQualityAsTheSongsFormatCallsForIt() = runBlocking {
        assertTrue(app.switchSession(config))
        // Needs a flac song and an mp3 of 320 kbps or less on the server; first throws if either
        // is missing.
        val flac = app.songs.value.first { it.suffix == "flac" }
        val mp3 = app.songs.value.first { it.suffix == "mp3" && (it.bitRate ?: 0) in 1..320 }
        // Settings › Playback › Stream quality: Opus 320 kbps.
        app.settingsStore.update { it.copy(quality = it.quality.copy(unmetered = Bitrate.OPUS_320)) }
        try {
            val asked = { track: app.renlevo.android.model.Track ->
                assertNotNull(app.player.streamUrlFor(track)).toHttpUrl().let { it.queryParameter("maxBitRate") to it.queryParameter("format") } }
            // The lossless song is sent down to the cap; the MP3 already under it comes as it is.
            assertEquals("320" to "opus", asked(flac))
            assertEquals(null to null, asked(mp3))
        } finally {
            // Sets unmetered quality back to ORIGINAL for the tests that follow.
            app.settingsStore.update { it.copy(quality = it.quality.copy(unmetered = Bitrate.ORIGINAL)) }
        }
    }
}
