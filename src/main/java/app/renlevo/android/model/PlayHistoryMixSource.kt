package app.renlevo.android.model

/** A play-history source a mix was asked for tracks from or answered by. */
enum class PlayHistoryMixSource {
    /** The server's own play log. */
    SERVER,

    /** Last.fm. */
    LAST_FM,

    /** ListenBrainz. */
    LISTEN_BRAINZ,

    /** Play history kept on the device. */
    DEVICE,
}
