package app.renlevo.android.api

import app.renlevo.android.model.PlaylistPlaces
import app.renlevo.android.model.Track

/** [PlaylistSync]'s running state: the places found so far, and the songs of each playlist that holds the song. */
data class SongPlaces(
    val summary: PlaylistPlaces = PlaylistPlaces(),
    val entriesByPlaylistId: Map<String, List<Track>> = emptyMap(),
)
