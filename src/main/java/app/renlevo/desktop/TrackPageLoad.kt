/*
 * Loads songs similar to the id fixed at construction, passing the loadTracks argument as the
 * count.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

internal class TrackPageLoad(
    private val api: SubsonicApi,
    private val id: String,
) {
    suspend fun loadTracks(offset: Int): List<Track> =
        api.getSimilarSongs(id = id, count = offset)
}
