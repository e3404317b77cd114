/*
 * Adds a fetched playlist's track ids to the controller's membership store under playlistId.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import kotlinx.coroutines.CoroutineScope

class PlaylistMembershipSaver(
    private val controller: AppController,
    private val playlistId: String,
    private val playlist: SubsonicApi.PlaylistRead,
) {
    suspend fun runWithScope(scope: CoroutineScope) {
        val store = controller.playlistMembershipStore()
        // Only ids are passed on, in the playlist's track order, with any repeats kept.
        val trackIds = playlist.tracks.map { track -> track.id }
        store.addToPlaylist(playlistId, trackIds)
    }
}
