/*
 * Fetches the album for the query and returns only its song list, discarding the pair's first
 * element.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

private class TrackSearchLambda(
    private val api: SubsonicApi,
) {
    suspend fun fetchTracks(query: String): List<Track> = api.getAlbumWithSongs(query).second
}
