/*
 * Loads the songs of the album for the query and narrows them with AlbumGroup.filterTracks, using
 * the source string fixed at construction.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.AlbumGroup
import app.renlevo.android.model.Track

private class TrackListLambda(
    private val api: SubsonicApi,
    private val source: String,
) {
    suspend fun fetchTracks(query: String): List<Track> = AlbumGroup.filterTracks(
        api.getAlbumWithSongs(query).second,
        source,
    )
}
