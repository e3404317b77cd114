package app.renlevo.android.api.enrich

/** A track Last.fm lists as similar: who plays it, its title, and a cover when Last.fm has one. */
data class LastFmSimilarTrack(
    val artistName: String,
    val title: String,
    val coverUrl: String? = null,
) {
    val artist: String get() = artistName
    val track: String get() = title
}
