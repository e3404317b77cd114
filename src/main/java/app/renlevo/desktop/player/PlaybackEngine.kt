/*
 * Declares the contract a desktop player engine implements: starting, pausing, seeking and
 * querying playback of a URL, plus audio adjustments such as speed, gain, equalizer, replay gain,
 * volume and crossfade. Most adjustment methods have no-op or false defaults, so an engine
 * overrides only those it supports. Events come back through the one PlaybackListener given to
 * setListener.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.GainMode
import app.renlevo.android.model.ReplayGainSettings

interface PlaybackEngine {
  fun setListener(listener: PlaybackListener?)

  fun play(
    url: String,
    startPositionMs: Long,
  )

  /**
   * Shorthand that starts playback from position zero.
   */
  fun play(url: String) {
    play(url, 0L)
  }

  fun playPaused(
    url: String,
    startPositionMs: Long = 0L,
  )

  fun playLive(url: String)

  fun hasMedia(): Boolean

  fun isSeekable(): Boolean

  fun pause()

  fun resume()

  fun stop()

  fun seek(positionMs: Long)

  fun getPosition(): Long

  fun getDuration(): Long

  fun isBuffering(): Boolean = false

  fun isPlaying(): Boolean

  fun getBufferedPosition(): Long

  fun isPaused(): Boolean

  fun isFinished(): Boolean

  fun release()

  fun setSpeed(speed: Float, keepPitch: Boolean) {}

  fun isPitchChangePending(): Boolean = false

  fun setGainDb(gainDb: Float) {}

  fun setEqualizer(
    enabled: Boolean,
    gainsDb: List<Float>,
    preampDb: Float,
  ) {}

  fun setReplayGain(
    mode: GainMode,
    settings: ReplayGainSettings,
  ) {}

  fun setVolume(volume: Float) {}

  fun setCrossfade(
    seconds: Float,
    repeat: Boolean,
  ) {}

  fun isRepeatOne(): Boolean = false

  /**
   * The default returns null, meaning the engine hands out no separate backend.
   */
  fun prepare(
    url: String,
    startPositionMs: Long,
    initialVolume: Float,
  ): PlaybackBackend? = null

  fun setTitleFormatter(formatter: (String) -> String?) {}

  interface PlaybackListener {
    fun onStateChanged()

    fun onStopped()

    fun onCompletion()

    fun onError()

    fun onMetadata(
      artist: String?,
      title: String?,
    )
  }

  /**
   * A backend returned by prepare, with its own readiness, end, seek, volume and release.
   */
  interface PlaybackBackend {
    val isReady: Boolean
    val isEnded: Boolean
    val isStalled: Boolean get() = false

    fun seekTo(positionMs: Long)

    /**
     * -1 means the backend reports no offset; the same applies to endOffset.
     */
    val startOffset: Long get() = -1L

    val endOffset: Long get() = -1L

    fun setVolume(volume: Float)

    fun release()
  }
}
