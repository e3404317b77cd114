package app.renlevo.desktop.cast

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.api.cast.RendererDiscovery
import app.renlevo.android.model.Bitrate
import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** --cast-scan and casting against Debian's gmediarender on this machine (stubs/renderer/start.sh). */
class CastTest {
    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting until $what")
            Thread.sleep(200)
        }
    }

    @Test
    fun theScanListsTheRendererAndATrackCastThroughTheRelayPlaysThere() = runBlocking<Unit> {
        val name = "RenleVo Cast Test ${ProcessHandle.current().pid()}"
        val port = 49152 + (ProcessHandle.current().pid() % 16000).toInt()
        val renderer = ProcessBuilder("stubs/renderer/start.sh", name, port.toString()).redirectErrorStream(true).start()
        val relay = CastRelay()
        try {
            val log = renderer.inputStream.bufferedReader()
            while (log.readLine()?.startsWith("Ready for rendering") == false) Unit
            val out = ByteArrayOutputStream()
            val stdout = System.out
            System.setOut(PrintStream(out, true))
            try { SpeakerScanner.printSpeakers() } finally { System.setOut(stdout) }
            val listed = out.toString().substringAfter(name, "")
            assertTrue("plays flac, mp3" in listed, out.toString())

            val speaker = RendererDiscovery(OkHttpClient()).discoverSpeakers().single { it.name == name }
            val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), OkHttpClient())
            val song = api.searchTracks("Undertow").first()
            val cast = relay.prepareCast(api.getStreamUrl(song.id, Bitrate.ORIGINAL), speaker.descriptionHost)
            val url = assertNotNull(cast.url, cast.error)
            val upnp = UpnpControlClient()
            assertTrue(upnp.setTrack(speaker, song, url, "RenleVo", null).ok)
            waitFor("the renderer plays") { upnp.getTransportInfo(speaker)?.isPlaying == true }
            assertEquals(url, upnp.getCurrentUri(speaker))
            assertTrue(upnp.pause(speaker).ok)
            waitFor("the renderer pauses") { upnp.getTransportInfo(speaker)?.isPaused == true }
            upnp.stop(speaker)
        } finally {
            relay.stop()
            renderer.destroy()
        }
    }
}
