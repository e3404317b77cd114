/*
 * Loads an album's tracks by album id through the given API.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

internal class SongsFetcher(
    private val api: SubsonicApi,
) {
    /**
     * Keeps only the second element of the returned pair, which is the track list.
     */
    suspend fun fetchSongs(albumId: String): List<Track> =
        api.getAlbumWithSongs(albumId).second
}
