/*
 * Function object that forwards a track's artistId to the callback and ignores tracks without one.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class TrackArtistIdExtractor(private val callback: (String) -> Unit) : (Track) -> Unit {
    override fun invoke(track: Track) {
        val id = track.artistId
        if (id != null) callback(id)
    }
}
