/*
 * Lists the track IDs of one playlist from the Subsonic API.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import kotlinx.coroutines.CoroutineScope

class FetchTrackIds(
    private val scope: CoroutineScope,
    private val api: SubsonicApi
) {
    /**
     * Any exception from the fetch becomes null instead of propagating.
     */
    suspend fun fetchTrackIds(id: String): List<String>? = scope.runCatching {
        api.fetchPlaylistWithTracks(id).second.map { it.id }
    }.getOrNull()
}
