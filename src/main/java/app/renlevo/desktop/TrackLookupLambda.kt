package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

internal class TrackLookupLambda(
    private val api: SubsonicApi,
) : suspend (String) -> Track? {
    /**
     * Same call as TrackSearchLambda, and the first pair element is discarded.
     */
    suspend fun fetchTracks(query: String): List<Track> = api.getAlbumWithSongs(query).second

    /**
     * Null from loadTrack is returned as is, with no local fallback.
     */
    override suspend fun invoke(id: String): Track? = api.loadTrack(id)
}
