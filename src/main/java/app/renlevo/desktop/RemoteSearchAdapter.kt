/*
 * Implements TrackIdResolver's track searcher by passing the query and limit straight to the
 * Subsonic API's track search and returning its list as is.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TrackIdResolver
import app.renlevo.android.model.Track

internal class RemoteSearchAdapter(
    private val api: SubsonicApi,
) : TrackIdResolver.TrackSearcher {
        override suspend fun searchTracks(query: String, limit: Int): List<Track> =
        api.searchTracks(query, limit)
}
