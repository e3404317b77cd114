/*
 * Reloads the open playlist page when a flow emits a playlist id. An id that matches the playlist
 * on top of the route stack starts a fetch from the current API. The fetched tracks are applied to
 * the view model, recorded as playlist members on the IO dispatcher, and then written to the page
 * state. The refreshing and refreshError states are optional. An update that arrives while a
 * refresh is busy only increments count.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.renlevo.android.api.MessageBus
import app.renlevo.android.model.Track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class PlaylistRefreshCollector(routeStack: SnapshotStateList<LibraryRoute>, controller: DesktopViewModel, scope: CoroutineScope, count: MutableState<Int>, undecodable: MutableState<Int>, tracksState: MutableState<List<Track>>,
    private val refreshing: MutableState<Boolean>? = null, private val refreshError: MutableState<String?>? = null) : FlowCollector<String> {
    private val routeStack = routeStack
    private val controller = controller
    private val scope = scope
    private val count = count
    private val undecodable = undecodable
    private val tracksState = tracksState

    /**
     * Returns an id only when the top route is a playlist detail page; any other route or an empty
     * stack gives null.
     */
    private fun currentPlaylistId(): String? {
        val route = routeStack.lastOrNull()
        return (route as? LibraryRoute.PlaylistD)?.playlist?.id
    }

    suspend fun refreshPlaylist(targetId: String) {
        val currentId = currentPlaylistId()
        // Updates for other playlists are ignored. MessageBus.matchesOwner decides what counts as
        // a match.
        if (!MessageBus.matchesOwner(currentId, targetId)) return
        if (currentId == null) return
        if (controller.isRefreshBusy()) {
            // A refresh is already running; count the skipped update.
            count.value = count.value + 1
            return
        }
        val api = controller.currentApi() ?: return
        // The page shows a spinner while the read runs ([refreshing]), and why it failed ([refreshError]).
        refreshing?.value = true
        // Any fetch failure or missing detail ends this update with no changes but the error.
        val detail = try { scope.runCatching { api.fetchPlaylistDetails(currentId) }.getOrNull() } finally { refreshing?.value = false }
            ?: return run { refreshError?.value = "The playlist could not be read from the server." }
        // A successful read clears any error left by an earlier failed read.
        refreshError?.value = null
        controller.applyTracks(detail.tracks)
        withContext(Dispatchers.IO) {
            PlaylistMembershipRecorder(controller, currentId, detail.tracks).runSuspend(this)
        }
        controller.onPlaylistUpdated(currentId)
        // The user may navigate away during the fetch and the writes, so the page state changes
        // only if the same playlist is still on top.
        if (currentPlaylistId() == currentId) {
            undecodable.value = detail.undecodableSongCount
            tracksState.value = controller.trackMapper().mapTracks(detail.tracks)
        }
    }

    override suspend fun emit(value: String) {
        refreshPlaylist(value)
    }
}
