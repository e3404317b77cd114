package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

// Forwards the track's artistId to [action] when the track has one.
class ArtistIdClickHandler(private val action: (String) -> Unit) : (Track) -> Unit {
    fun handleArtistClick(track: Track) {
        // A track with a null artistId makes this a no-op, so action never receives null.
        track.artistId?.let(action)
    }
    override fun invoke(track: Track) = handleArtistClick(track)
}
