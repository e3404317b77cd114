/*
 * Drives the controller against the music server named by RENLEVO_TEST_SERVER, or a local default,
 * signed in as demo. Each test makes what it needs on the server, such as a playlist or a radio
 * station, and removes it in a finally block, so a failed assertion leaves nothing behind. The
 * radio tests play a stream served by a Python script on a free port, or run the radio artwork
 * loader alone with lookups the test controls. Every class instance shares one supervisor scope,
 * which stop cancels after each test.
 */
package app.renlevo.desktop

import app.renlevo.android.api.ArtworkLoader as RadioArtworkLoader
import app.renlevo.android.api.Blocking
import app.renlevo.android.api.PlaylistPlacesRead
import app.renlevo.android.api.RadioTrackArtwork
import app.renlevo.android.api.loadRadioStations
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RadioStationStore
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.player.heldForTheRun
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Play from Playlist and the radio list kept for offline, through the view model against the test music server. */
class PlaylistPlacesAndRadioTest {
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    /**
     * A SupervisorJob keeps one failing child from cancelling the others; stop cancels the whole
     * scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val app = AppController(scope).also(heldForTheRun::add)

    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun playFromPlaylistFindsWhereTheSongStandsAndItsQueue() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // Destructuring the first two library songs needs at least two, or component2 throws; song
        // is the playlist's second entry.
        val (first, song) = app.songs.value.take(2)
        val api = assertNotNull(app.subsonicApi())
        // System.nanoTime makes the playlist name unique per run, and the returned id, not the
        // name, picks the place below.
        val id = assertNotNull(api.createPlaylist("places test ${System.nanoTime()}", listOf(first.id, song.id)))
        try {
            val reads = mutableListOf<PlaylistPlacesRead>()
            // Every read the loader reports is collected, so the test can see the first read,
            // before places are known, and the last, after they are.
            app.loadPlaylistPlaces(song.id) { reads += it }
            assertTrue(!reads.first().places.hasRead && reads.last().places.hasRead)
            val place = reads.last().places.places.single { it.playlistId == id }
            // The song stands second, so its one-based position is 2 and its zero-based index is
            // 1.
            assertEquals(listOf(2, 1), listOf(place.position, place.zeroBasedIndex))
            // tracksFor gives the playlist's whole queue in order, not only the song found.
            assertEquals(listOf(first.id, song.id), reads.last().tracksFor(place).map { it.id })
            // describeOn wraps the given title in curly quotes before "is in".
            assertTrue(reads.last().places.describeOn("Song").startsWith("\u201CSong\u201D is in"))
        } finally {
            // The playlist is deleted whether or not the assertions passed.
            api.deletePlaylist(id)
        }
    }

    @Test
    fun offlineTheRadioListIsTheOneLastLoaded() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        val api = assertNotNull(app.subsonicApi())
        val name = "kept radio ${System.nanoTime()}"
        api.createInternetRadioStation(name, "http://127.0.0.1:9/live.mp3", null)
        // This online load is the list that the blocked load below must give back unchanged.
        val loaded = loadRadioStations(api, app.radioStationStore)
        val station = loaded.single { it.name == name }
        try {
            // Blocking is global to the process, so the finally block turns it off again before
            // other tests run.
            Blocking.setBlocked(true)
            assertEquals(loaded, loadRadioStations(api, app.radioStationStore))
            // A non-empty list loaded while blocked is reported as NO_NETWORK rather than as an
            // empty or failed load.
            assertEquals(RadioStationStore.LoadOutcome.NO_NETWORK, RadioStationStore.outcomeFor(loaded.size, Blocking.isBlocked()))
        } finally {
            Blocking.setBlocked(false)
            api.deleteInternetRadioStation(station.id)
        }
    }

    @Test
    fun aStationThatNamesItsSongShowsThatSongsCover() = runBlocking {
        assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
        // The library must hold exactly one song titled "Night Shift", whose cover id the
        // station's cover must match.
        val song = app.songs.value.single { it.title == "Night Shift" }
        // Binding port 0 yields a free port, which is released at once so the script can bind it.
        val port = java.net.ServerSocket(0).use { it.localPort }
        // The stand-in station names "Square Circle - Night Shift" in its ICY metadata (README, Stand-ins).
        val station = ProcessBuilder("python3", "stubs/radio-stream/server.py", "$port").inheritIO().start()
        try {
            // Polls up to 100 times, 100 ms apart, about 10 seconds, until a connection to the
            // script's port succeeds.
            for (i in 1..100) if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) break else Thread.sleep(100)
            app.playRadioStation(RadioStation("test", "Test FM", "http://127.0.0.1:$port/stream"))
            // Waits up to 20 seconds for the first player state whose radio part has a track
            // artwork URL.
            val radio = withTimeout(20_000) { app.player.state.first { it.radio?.trackArtworkUrl != null } }.radio!!
            // The station's metadata is split into artist and track, and the track is matched to
            // the library song for its cover id.
            assertEquals(listOf("Square Circle", "Night Shift", song.coverArtId), listOf(radio.nowPlayingArtist, radio.nowPlayingTrack, radio.trackCoverArtId))
        } finally {
            // Playback is stopped before the script's process is destroyed.
            app.player.stopPlayback()
            station.destroy()
        }
    }

    @Test
    fun aStationsSongWithNoCoverClearsTheLastCoverWhileTheSongBeforeIsStillLooking() = runBlocking {
        // A copy-on-write list, because the loader appends from the scope's threads while the test
        // reads it.
        val shown = java.util.concurrent.CopyOnWriteArrayList<String?>()
        val gate = CompletableDeferred<Unit>()
        // The last lambda builds the lookup: "a" yields cover-a, "b" suspends until gate
        // completes, and any other id yields null.
        val loader = RadioArtworkLoader(scope, { true }, { null }, { shown += it }) {
            { id, _ -> if (id == "a") RadioTrackArtwork("cover-a", "a") else { if (id == "b") gate.await(); null } }
        }
        loader.enable()
        loader.request("a", "Test FM")
        // Waits until a's cover has been shown before the next requests.
        withTimeout(5_000) { while (shown.isEmpty()) delay(10) }
        loader.request("b", "Test FM")
        loader.request("c", "Test FM")
        // A second shown value arriving while b's lookup is still suspended proves c's null got
        // through without waiting for b.
        withTimeout(5_000) { while (shown.size < 2) delay(10) }
        // Releases b's suspended lookup so its coroutine can finish.
        gate.complete(Unit)
        assertEquals(listOf("cover-a", null), shown.toList())
    }
}
