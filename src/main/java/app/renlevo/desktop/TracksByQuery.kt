/*
 * Passes the caller's query and limit to searchTracks on the API and returns its tracks unchanged.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.searchTracks
import app.renlevo.android.model.Track

internal class TracksByQuery(
    private val api: SubsonicApi,
) {
    suspend fun loadTracks(query: String, limit: Int): List<Track> =
        api.searchTracks(query, limit)
}
