package app.renlevo.desktop.player

import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.io.path.createTempFile
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertTrue

/**
 * What tests make that holds a libVLC player. libVLC calls a player's event callbacks until the player is
 * released, which the program does at its exit; a player dropped earlier leaves the callbacks to the
 * garbage collector and crashes the JVM, so the tests hold theirs for the whole run.
 */
val heldForTheRun: MutableList<Any> = java.util.Collections.synchronizedList(mutableListOf())

/** A mono 16-bit sine of [seconds] written as a WAV file. */
fun sineWav(seconds: Double): File {
    val rate = 22_050f
    val frames = (rate * seconds).toInt()
    val bytes = ByteArray(frames * 2)
    for (i in 0 until frames) {
        val v = (sin(2 * PI * 440 * i / rate) * 8_000).toInt()
        bytes[2 * i] = v.toByte()
        bytes[2 * i + 1] = (v shr 8).toByte()
    }
    val format = AudioFormat(rate, 16, 1, true, false)
    val file = createTempFile("renlevo-", ".wav").toFile().apply { deleteOnExit() }
    AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), format, frames.toLong()), AudioFileFormat.Type.WAVE, file)
    return file
}

class VlcPlayerTest {
    @Test
    fun playsAFileToItsEnd() {
        val player = VlcPlayer.create()
        val ended = CountDownLatch(1)
        player.setListener(object : PlaybackEngine.PlaybackListener {
            override fun onStateChanged() = Unit
            override fun onStopped() = Unit
            override fun onCompletion() = ended.countDown()
            override fun onError() = Unit
            override fun onMetadata(artist: String?, title: String?) = Unit
        })
        // This machine may have no sound card: libVLC's dummy output still plays in real time.
        assertTrue(player.setOutput("adummy", null))
        player.play("file://" + sineWav(2.0).absolutePath, 0L)
        var seen = 0L
        val deadline = System.currentTimeMillis() + 10_000
        while (seen < 500 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            seen = player.getPosition()
        }
        assertTrue(seen >= 500, "position advanced to $seen ms")
        assertTrue(ended.await(10, TimeUnit.SECONDS), "end of track reported")
        player.release()
    }
}
