package app.renlevo.desktop.system

import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.RemoteReply
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Remote commands and MPRIS on a private session bus (Debian's dbus-daemon), as a second process sees them. */
class SessionBusTest {
    companion object {
        private lateinit var daemon: Process
        private lateinit var address: String

        @BeforeAll @JvmStatic
        fun startBus() {
            daemon = ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1").start()
            address = daemon.inputStream.bufferedReader().readLine()
            System.setProperty("DBUS_SESSION_BUS_ADDRESS", address)
        }

        @AfterAll @JvmStatic
        fun stopBus() {
            System.clearProperty("DBUS_SESSION_BUS_ADDRESS")
            daemon.destroy()
        }
    }

    private fun dbusSend(vararg args: String): Int {
        val p = ProcessBuilder(listOf("dbus-send", "--session", "--print-reply", "--dest=org.mpris.MediaPlayer2.renlevo") + args)
        p.environment()["DBUS_SESSION_BUS_ADDRESS"] = address
        return p.start().run { waitFor(10, TimeUnit.SECONDS); exitValue() }
    }

    @Test
    fun aRemoteCommandIsAnsweredByTheRunningInstanceAndNoneAnswersOnceItStops() {
        val service = RenleVoControlService.start { request ->
            val action = DeepLinkAction.parse(request)!!
            RemoteReply(RemoteReply.ReplyStatus.OK, action.type, "Playing.", name = (action as DeepLinkAction.PlayArtist).name).toJson()
        }!!
        val json = service.use { RemoteControlClient.send(DeepLinkAction.PlayArtist("Miles Davis", shuffle = false).toUrl()) }!!
        assertEquals(0, RemoteReply.exitCodeOf(json))
        assertTrue("Miles Davis" in json, json)
        assertNull(RemoteControlClient.send(DeepLinkAction.PlayArtist("Miles Davis", shuffle = false).toUrl()))
    }

    @Test
    fun mprisTakesTransportCommandsAndGivesTheCurrentTrack() {
        val calls = mutableListOf<String>()
        val commands = object : MprisCommands {
            override fun onPlay() { calls += "play" }
            override fun onPause() { calls += "pause" }
            override fun onPlayPause() { calls += "playpause" }
            override fun onStop() { calls += "stop" }
            override fun onNext() { calls += "next" }
            override fun onPrevious() { calls += "previous" }
            override fun onSeek(offsetMs: Long) { calls += "seek $offsetMs" }
            override fun onSetPosition(trackId: String, positionMs: Long) { calls += "position $positionMs" }
            override fun onSetVolume(volume: Double) { calls += "volume $volume" }
        }
        val state = MprisPlayerState(
            MprisPlaybackState.PAUSED, MprisTrack("s1", "Blue Tone", listOf("Miles"), "Blue", 215_000),
            hasNext = true, seekable = true,
        )
        MprisDBusService(commands, MprisIdentity(), state).use {
            assertEquals(0, dbusSend("/org/mpris/MediaPlayer2", "org.mpris.MediaPlayer2.Player.Play"))
            assertEquals(0, dbusSend("/org/mpris/MediaPlayer2", "org.mpris.MediaPlayer2.Player.Next"))
            assertEquals(0, dbusSend("/org/mpris/MediaPlayer2", "org.mpris.MediaPlayer2.Player.Seek", "int64:5000000"))
            val out = ByteArrayOutputStream()
            val stdout = System.out
            System.setOut(PrintStream(out, true))
            val code = try { CurrentTrackCommand.run() } finally { System.setOut(stdout) }
            assertEquals(0, code)
            assertTrue("\"trackId\":\"s1\"" in out.toString() && "Blue Tone" in out.toString(), out.toString())
        }
        assertEquals(listOf("play", "next", "seek 5000"), calls)
        assertEquals(CurrentTrackCommand.NOTHING_PLAYING, CurrentTrackCommand.run())
    }
}
