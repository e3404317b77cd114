package app.renlevo.desktop.player

import app.renlevo.android.model.Track

/** The player as a remote engine (the server's jukebox) drives it; [PlayerController] implements it. */
interface PlayerControls {
    fun pause()

    fun next()

    fun skipBack()

    /** Hands transport to [engine] while it is set; null gives it back to the local player. */
    fun setListener(engine: PlaybackEngine?)

    /** An engine that plays the queue somewhere else. */
    interface PlaybackEngine {
        fun isPlaying(): Boolean

        fun isMuted(): Boolean

        fun isLoading(): Boolean

        fun getPosition(): Long

        fun currentPosition(): Long

        fun getDuration(): Long

        fun setVolume(volume: Float)

        /** Toggles between playing and paused. */
        fun stop()

        fun seekTo(position: Long)

        fun onTrackChanged(track: Track)

        /** A radio station plays: [url] is its stream; whether this engine took it (else it plays here). */
        fun onStationChanged(station: RadioPlayback, url: String): Boolean = false
    }
}
