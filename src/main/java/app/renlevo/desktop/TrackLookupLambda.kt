package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

private class TrackLookupLambda(
    private val api: SubsonicApi,
) {
    /**
     * Same call as TrackSearchLambda, and the first pair element is discarded.
     */
    suspend fun fetchTracks(query: String): List<Track> = api.getAlbumWithSongs(query).second
}
