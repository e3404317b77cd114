package app.renlevo.android.api

import app.renlevo.android.model.PlaylistPlaces
import app.renlevo.android.model.PlaylistSongPlace
import app.renlevo.android.model.Track

/**
 * The decoded read: the playlist places plus the track queues, keyed by
 * playlist id.
 */
data class PlaylistPlacesRead(
    val places: PlaylistPlaces = PlaylistPlaces(),
    val queues: Map<String, List<Track>> = emptyMap(),
) {
    /** The queue of the playlist [place] belongs to, or an empty list if none was read. */
    fun tracksFor(place: PlaylistSongPlace): List<Track> = queues[place.playlistId].orEmpty()
}
