package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistEditSession
import app.renlevo.android.model.PlaylistSplitter.SplitResult
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.AddToPlaylistPrompt
import kotlinx.coroutines.CoroutineScope

class SyncPlaylistWithRemovalAction(
    private val session: PlaylistEditSession,
    private val onDone: (PlaylistEditSession?) -> Unit,
    private val viewModel: DesktopViewModel,
    private val tracks: List<Track>,
    private val resultState: MutableState<Triple<Playlist, List<Track>, SplitResult>?>
) {
    suspend fun invokeInScope(scope: CoroutineScope) {
        // Unlike AddToPlaylistAction, this passes removeSongFromPlaylist as an extra argument, so
        // the prompt can also remove songs.
        AddToPlaylistPrompt.addTracksToPlaylist(
            session,
            { name: String, songs: List<String> -> viewModel.splitSongs(name, songs) },
            { name: String, songs: List<String> -> viewModel.resolvePlaylistName(name, songs) },
            { playlist: Playlist, splitResult: SplitResult ->
                updateState(tracks, resultState, playlist, splitResult)
            },
            onDone,
            viewModel::removeSongFromPlaylist
        )
    }

    private fun updateState(
        list: List<Track>,
        state: MutableState<Triple<Playlist, List<Track>, SplitResult>?>,
        playlist: Playlist,
        splitResult: SplitResult
    ) {
        // The published triple pairs the playlist and split result with the tracks fixed at
        // construction, the same as in AddToPlaylistAction.
        setPlaylistDetails(state, Triple(playlist, list, splitResult))
    }
}
