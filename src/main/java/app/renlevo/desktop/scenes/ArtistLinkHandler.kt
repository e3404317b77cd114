package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

// Forwards the track's artistId to [action] when the track has one.
class ArtistLinkHandler(private val action: (String) -> Unit) : (Track) -> Unit {
    fun handleArtistClick(track: Track) {
        // Tracks without an artistId are skipped, so action only ever receives a non-null id.
        track.artistId?.let { action(it) }
    }
    override fun invoke(track: Track) = handleArtistClick(track)
}
