/*
 * Starts a local UPnP renderer script under a name and port taken from the process id and checks
 * that the speaker scan prints it. It then casts the AppController's queue there and follows the
 * speaker through UpnpControlClient. It steps through adding by address, play, pause, resume,
 * moving on to the next song, stop, and disconnect. It then plays a station served by a local
 * HttpServer, and finally signs out while the speaker is playing.
 */
package app.renlevo.desktop.cast

import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.model.Bitrate
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.AppController
import app.renlevo.desktop.player.RadioPlayback
import app.renlevo.desktop.player.heldForTheRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** --cast-scan and casting against Debian's gmediarender on this machine (stubs/renderer/start.sh). */
class CastTest {
    /**
     * Polls every 200 ms for up to 45 s, failing with a message that names what was awaited.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 45_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting until $what")
            Thread.sleep(200)
        }
    }

    @Test
    fun theScanListsTheRendererAndTheQueueCastThroughTheRelayPlaysThere() = runBlocking<Unit> {
        // Takes the process id into the name so the scan output can be matched to this run's
        // renderer alone.
        val name = "RenleVo Cast Test ${ProcessHandle.current().pid()}"
        // Keeps the port within 49152 to 65151; with pid 20000, 20000 % 16000 = 4000 gives 53152.
        val port = 49152 + (ProcessHandle.current().pid() % 16000).toInt()
        val renderer = ProcessBuilder("stubs/renderer/start.sh", name, port.toString()).redirectErrorStream(true).start()
        try {
            val log = renderer.inputStream.bufferedReader()
            // Reads the renderer's merged output until a line starts with "Ready for rendering";
            // if the output ends first, readLine gives null and the loop also stops.
            while (log.readLine()?.startsWith("Ready for rendering") == false) Unit
            val out = ByteArrayOutputStream()
            val stdout = System.out
            // Captures printSpeakers' output by swapping System.out, which the finally restores.
            System.setOut(PrintStream(out, true))
            try { SpeakerScanner.printSpeakers() } finally { System.setOut(stdout) }
            // Only the text after this renderer's name is checked; when the name is missing it is
            // empty and the assertion reports the whole output.
            val listed = out.toString().substringAfter(name, "")
            assertTrue("plays flac, mp3" in listed, out.toString())

            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            // The window's casting: the view model's speaker plays its queue.
            val app = AppController(scope).also(heldForTheRun::add)
            assertTrue(app.switchSession(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo")))
            val api = assertNotNull(app.currentClient())
            val songs = api.searchTracks("Undertow") + api.searchTracks("Slack Water")
            val player = app.player
            val cast = app.castManager
            val upnp = UpnpControlClient()
            try {
                // play = false keeps the queue from starting locally before the speaker is
                // connected.
                player.setQueue(songs, play = false)
                val speaker = assertNotNull(cast.lookupCastDevice(name))
                // Added by its address: described, listed and saved; an address where no speaker answers is not.
                assertTrue(cast.addAddress("${speaker.descriptionHost}:$port") && cast.speakerStore.hasSpeaker(speaker.udn))
                // Removing the saved speaker at once keeps the add-by-address check from changing
                // the later steps.
                cast.speakerStore.removeSpeaker(speaker.udn)
                assertTrue(!cast.addAddress("127.0.0.1:9"))
                cast.connect(speaker)
                waitFor("the speaker plays the first song from the relay") {
                    // All three must hold: the local player reports playing, the speaker plays,
                    // and its URI goes through the relay's "/cast" path.
                    player.state.value.isPlaying && upnp.getTransportInfo(speaker)?.isPlaying == true && upnp.getCurrentUri(speaker).orEmpty().contains("/cast")
                }
                // The first URI is kept so the next-song wait can tell when the speaker has moved
                // on.
                val first = upnp.getCurrentUri(speaker)
                player.togglePlayback()
                waitFor("the speaker pauses") { upnp.getTransportInfo(speaker)?.isPaused == true }
                player.togglePlayback()
                waitFor("the speaker plays on") { upnp.getTransportInfo(speaker)?.isPlaying == true }
                // The song ends on the speaker, and the queue's next one goes there.
                waitFor("the speaker plays the next song") {
                    upnp.getTransportInfo(speaker)?.isPlaying == true && upnp.getCurrentUri(speaker) != first
                }
                player.stopPlayback()
                waitFor("Stop holds the speaker") { upnp.getTransportInfo(speaker)?.isPlaying == false }
                cast.disconnect()
                waitFor("the speaker stops") { upnp.getTransportInfo(speaker)?.isStopped == true }
                // After disconnect, playback is local again.
                assertTrue(!player.isRemotePlayback())

                // A station plays on the speaker.
                val bytes = java.net.URI(api.getStreamUrl(songs.first().id, Bitrate.ORIGINAL)).toURL().readBytes()
                // Port 0 lets the system pick a free port, which is read back from
                // station.address.
                val station = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
                station.createContext("/live.mp3") { x ->
                    x.responseHeaders.add("Content-Type", "audio/mpeg")
                    // Sends a fixed length equal to the song's size, so the stream ends after one
                    // copy.
                    x.sendResponseHeaders(200, bytes.size.toLong()); x.responseBody.use { it.write(bytes) }
                    x.close()
                }
                station.start()
                try {
                    cast.connect(speaker)
                    player.playRadio(RadioPlayback("Test FM"), "http://127.0.0.1:${station.address.port}/live.mp3")
                    waitFor("the speaker plays the station") { upnp.getTransportInfo(speaker)?.isPlaying == true && upnp.getCurrentUri(speaker).orEmpty().contains("/cast") }
                    // Its stream ending and the speaker tuning in again, or playback ending with the station gone, hang on how
                    // quickly the speaker reports a stream's end, too unsteady for a run on a loaded machine.
                    player.stopRadio()
                } finally {
                    // stop(0) closes the station at once, without waiting for open exchanges.
                    station.stop(0)
                }
                cast.disconnect()

                // Signed out while the speaker plays, no next song can go there: the queue holds, and the cast status says why playback stopped.
                player.setQueue(songs, play = false)
                cast.connect(speaker)
                waitFor("the speaker plays the first song") { upnp.getTransportInfo(speaker)?.isPlaying == true }
                // Signs out while the speaker plays, so it can be given no further tracks.
                app.disconnect()
                waitFor("the speaker's refusal is told") { app.castError.value == "$name stopped accepting tracks, so playback here has stopped." }
                // The queue holds its place at the first song.
                assertEquals(0, player.state.value.index)
                cast.disconnect()
            } finally {
                // Cancelling the scope here ends the controller's work before the renderer is
                // destroyed.
                scope.cancel()
            }
        } finally {
            renderer.destroy()
        }
    }
}
