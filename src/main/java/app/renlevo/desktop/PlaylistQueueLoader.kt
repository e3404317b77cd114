/*
 * A suspend action that fetches a playlist's tracks through the controller's current API and
 * queues them. It returns early when the controller gives no API.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class PlaylistQueueLoader(
    private val controller: DesktopViewModel,
    private val playlist: Playlist,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        val api: SubsonicApi = controller.currentApi() ?: return
        // A failed load counts as an empty playlist.
        val tracks: List<Track> =
            runCatching { api.fetchPlaylistWithTracks(playlist.id).second }.getOrDefault(
                emptyList(),
            )
        // An empty result, including a failed fetch, skips the queueList call.
        if (tracks.isNotEmpty()) controller.queueList(tracks)
    }
}
