/*
 * Saves a track list to the routed playlist. Track ids are added through the membership store,
 * then the playlist and its full tracks are persisted through the controller.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class PlaylistTrackSaver(
    private val state: AppController,
    private val route: LibraryRoute.PlaylistD,
    private val tracks: List<Track>,
) {
    suspend fun saveTracksToPlaylist(scope: CoroutineScope) {
        state.playlistMembershipStore().addToPlaylist(route.playlist.id, tracks.map { it.id })
        // This runs only after addToPlaylist returns; if that call throws, nothing is persisted.
        state.persistPlaylistTracks(route.playlist, tracks)
    }
}
