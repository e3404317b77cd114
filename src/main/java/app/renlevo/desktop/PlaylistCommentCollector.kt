/*
 * Refreshes the shared style state from the comments of playlists that
 * MixPlaylistFinder.filterOtherOwners keeps for the current username.
 */
package app.renlevo.desktop

import app.renlevo.android.api.MixPlaylistFinder
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.StyleState
import kotlinx.coroutines.flow.FlowCollector

class PlaylistCommentCollector(private val controller: AppController) : FlowCollector<List<Playlist>> {
    override suspend fun emit(value: List<Playlist>) {
        // The username is null when no server config is set.
        val username = controller.serverConfigState().value?.username
        // Playlists without a comment are dropped.
        val comments = MixPlaylistFinder.filterOtherOwners(value, username).mapNotNull { it.comment }
        StyleState.refresh(comments)
    }
}
