package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi

/** Fetches the ordered list of track IDs belonging to a playlist. */
class TrackIdFetcher(
    private val controller: AppController,
    private val api: SubsonicApi,
) {
    suspend fun runWithPlaylistId(playlistId: String): List<String>? = fetchTrackIds(playlistId)

    private suspend fun fetchTrackIds(playlistId: String): List<String>? {
        // Any failure while fetching gives null instead of an exception; an empty playlist gives
        // an empty list.
        return runCatching {
            api.fetchPlaylistWithTracks(playlistId).second.map { it.id }
        }.getOrNull()
    }
}
