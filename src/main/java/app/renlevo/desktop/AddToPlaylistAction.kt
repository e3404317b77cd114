/*
 * Opens the add-to-playlist prompt for an edit session. It hands the prompt lambdas that forward
 * splitting and name resolution to the view model, plus one that publishes each playlist and split
 * result into shared Compose state. onDone is passed to the prompt unchanged.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistEditSession
import app.renlevo.android.model.PlaylistSplitter.SplitResult
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.AddToPlaylistPrompt
import kotlinx.coroutines.CoroutineScope

class AddToPlaylistAction(
    private val session: PlaylistEditSession,
    private val onDone: (PlaylistEditSession?) -> Unit,
    private val viewModel: DesktopViewModel,
    private val tracks: List<Track>,
    private val resultState: MutableState<Triple<Playlist, List<Track>, SplitResult>?>
) {
    suspend fun invokeInScope(scope: CoroutineScope) {
        AddToPlaylistPrompt.addTracksToPlaylist(
            session,
            { name: String, songs: List<String> -> viewModel.splitSongs(name, songs) },
            { name: String, songs: List<String> -> viewModel.resolvePlaylistName(name, songs) },
            { playlist: Playlist, splitResult: SplitResult ->
                updateState(tracks, resultState, playlist, splitResult)
            },
            onDone
        )
    }

    /**
     * Builds the published triple from the track list fixed at construction, not from anything the
     * prompt reports, then hands it to setPlaylistDetails.
     */
    private fun updateState(
        list: List<Track>,
        state: MutableState<Triple<Playlist, List<Track>, SplitResult>?>,
        playlist: Playlist,
        splitResult: SplitResult
    ) {
        setPlaylistDetails(state, Triple(playlist, list, splitResult))
    }
}
