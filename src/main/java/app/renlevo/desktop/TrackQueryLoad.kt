/*
 * Forwards a track search with the caller's query and limit to the API.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

internal class TrackQueryLoad(
    private val api: SubsonicApi,
) {
    suspend fun loadTracks(query: String, limit: Int): List<Track> =
        api.searchTracks(query, limit)
}
