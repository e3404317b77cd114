/*
 * Publishes the app's playback to the Windows media session through JMTC and routes its media
 * buttons back into the app. createOrNull returns null off Windows or when setup throws. attach
 * wires a Commands implementation into the callbacks and enables the session, publish, setPlaying
 * and setProgress update it, and close disables and clears it. Every call runs inside quietly, so
 * any failure is swallowed and leaves playback untouched.
 */
package app.renlevo.desktop.system

import io.github.selemba1000.JMTC
import io.github.selemba1000.JMTCButtonCallback
import io.github.selemba1000.JMTCCallbacks
import io.github.selemba1000.JMTCEnabledButtons
import io.github.selemba1000.JMTCMediaType
import io.github.selemba1000.JMTCMusicProperties
import io.github.selemba1000.JMTCPlayingState
import io.github.selemba1000.JMTCSettings
import io.github.selemba1000.JMTCTimelineProperties
import java.io.File

/**
 * Windows media-session integration, backed by the JMTC library (Windows media transport
 * controls). Non-Windows (or any Windows API failure) degrades to a no-op; playback keeps
 * working either way.
 */
class WindowsMediaControls private constructor(
  private val jmtc: JMTC,
) {
  interface Commands {
    fun play()
    fun pause()
    fun next()
    fun previous()
    fun stop()
    fun seekTo(positionMs: Long)
  }

  companion object {
    private val isWindows: Boolean =
      System.getProperty("os.name").orEmpty().contains("windows", ignoreCase = true)

    fun createOrNull(playerName: String = "RenleVo"): WindowsMediaControls? {
      if (!isWindows) return null
      return try {
        val jmtc = JMTC.getInstance(JMTCSettings(playerName, "renlevo"))
        WindowsMediaControls(jmtc)
      } catch (_: Throwable) {
        null
      }
    }
  }

  /** Button callback type that Kotlin lambdas can be converted to. */
  private fun interface JMTCButton : JMTCButtonCallback

  fun attach(commands: Commands) {
    quietly {
      val callbacks = JMTCCallbacks().apply {
        // Each lambda becomes a button callback through the JMTCButton fun interface.
        onPlay = JMTCButton { commands.play() }
        onPause = JMTCButton { commands.pause() }
        onStop = JMTCButton { commands.stop() }
        onNext = JMTCButton { commands.next() }
        onPrevious = JMTCButton { commands.previous() }
        // SMTC times are in 100ns ticks; our commands speak milliseconds.
        onSeek = { positionTicks -> commands.seekTo(positionTicks / 10_000) }
      }
      jmtc.callbacks = callbacks
      jmtc.enabledButtons = JMTCEnabledButtons(true, true, true, true, true)
      jmtc.mediaType = JMTCMediaType.Music
      jmtc.isEnabled = true
    }
  }

  fun publish(
    title: String,
    artist: String?,
    album: String?,
    albumArtist: String?,
    trackNumber: Int,
    artwork: File?,
  ) {
    quietly {
      // A null artist, album or album artist becomes an empty string; album artist falls back to
      // artist first.
      jmtc.mediaProperties = JMTCMusicProperties(
        title,
        artist ?: "",
        album ?: "",
        albumArtist ?: artist ?: "",
        emptyArray<String>(),
        0,
        trackNumber,
        artwork,
      )
      jmtc.updateDisplay()
    }
  }

  fun setPlaying(playing: Boolean) {
    quietly {
      jmtc.playingState = if (playing) JMTCPlayingState.PLAYING else JMTCPlayingState.PAUSED
    }
  }

  fun setStopped() {
    quietly {
      jmtc.playingState = JMTCPlayingState.STOPPED
      // Clears the published metadata along with setting the stopped state.
      jmtc.resetDisplay()
    }
  }

  fun setProgress(positionMs: Long, durationMs: Long) {
    quietly {
      // A zero or negative duration leaves the previous timeline and position in place.
      if (durationMs <= 0) return@quietly
      // Milliseconds become 100ns ticks by multiplying by 10,000, so a 180,000 ms track is
      // 1,800,000,000 ticks, passed as the second and fourth values.
      jmtc.timelineProperties = JMTCTimelineProperties(
        0,
        durationMs * 10_000,
        0,
        durationMs * 10_000,
      )
      jmtc.position = positionMs * 10_000
    }
  }

  fun close() {
    quietly {
      jmtc.isEnabled = false
      jmtc.resetDisplay()
    }
  }

  /**
   * Catches every Throwable, Errors included; because it is inline, callers leave the block early
   * with return@quietly.
   */
  private inline fun quietly(block: () -> Unit) {
    try {
      block()
    } catch (_: Throwable) {
    }
  }
}
