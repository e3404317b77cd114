package app.renlevo.android.model

/** A single artist entry for the now-playing track. */
data class NowPlayingArtistEntry(
    val id: String,
    val name: String,
)
