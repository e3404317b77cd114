package app.renlevo.desktop.player

/** Now-playing metadata for a radio station. */
data class RadioPlayback(
    val stationName: String,
    val nowPlayingArtist: String? = null,
    val nowPlayingTrack: String? = null,
    val artworkUrl: String? = null,
    val trackArtworkUrl: String? = null,
    val stationId: String? = null,
    val stationCoverArtId: String? = null,
    val trackCoverArtId: String? = null,
    val homePageUrl: String? = null,
)
