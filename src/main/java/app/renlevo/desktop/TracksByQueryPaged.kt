/*
 * Runs one API track search with the given query and limit, returning its list.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

internal class TracksByQueryPaged(
    private val api: SubsonicApi,
) {
    suspend fun loadTracks(query: String, limit: Int): List<Track> =
        api.searchTracks(query, limit)
}
