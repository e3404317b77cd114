// Stand-in for JMTC (io.github.selemba1000, Windows media transport controls), which no registry
// serves here: only the members desktop/system/WindowsMediaControls.kt calls. There are no
// Windows media controls on this machine, so getInstance refuses and the caller goes without.
package io.github.selemba1000

import java.io.File

class JMTCSettings(val playerName: String, val appId: String)

fun interface JMTCButtonCallback {
    fun callback()
}

class JMTCCallbacks {
    var onPlay: JMTCButtonCallback? = null
    var onPause: JMTCButtonCallback? = null
    var onStop: JMTCButtonCallback? = null
    var onNext: JMTCButtonCallback? = null
    var onPrevious: JMTCButtonCallback? = null
    var onSeek: ((Long) -> Unit)? = null
}

class JMTCEnabledButtons(val play: Boolean, val pause: Boolean, val stop: Boolean, val next: Boolean, val previous: Boolean)

enum class JMTCMediaType { Music }

enum class JMTCPlayingState { PLAYING, PAUSED, STOPPED }

class JMTCMusicProperties(
    val title: String,
    val artist: String,
    val album: String,
    val albumArtist: String,
    val genres: Array<String>,
    val albumTracks: Int,
    val trackNumber: Int,
    val art: File?,
)

class JMTCTimelineProperties(val start: Long, val end: Long, val seekStart: Long, val seekEnd: Long)

abstract class JMTC {
    abstract var callbacks: JMTCCallbacks
    abstract var enabledButtons: JMTCEnabledButtons
    abstract var mediaType: JMTCMediaType
    abstract var isEnabled: Boolean
    abstract var mediaProperties: JMTCMusicProperties
    abstract var playingState: JMTCPlayingState
    abstract var timelineProperties: JMTCTimelineProperties
    abstract var position: Long
    abstract fun updateDisplay()
    abstract fun resetDisplay()

    companion object {
        // Each call throws UnsupportedOperationException, whatever the settings, where the
        // library's getInstance returns a controller; appId goes unused and playerName only
        // appears in the message.
        fun getInstance(settings: JMTCSettings): JMTC =
            throw UnsupportedOperationException("Windows media controls are not available here (${settings.playerName})")
    }
}
