package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

/**
 * Hand the albums and the tracks currently held in the state to the view-model.
 */
class AlbumTracksLambda(
    private val viewModel: DesktopViewModel,
    private val selectedTracks: MutableState<List<Track>>,
    private val albums: List<Album>,
) {
    /**
     * The state is read when this block runs, not when the object is built, so later selection
     * changes are included.
     */
    suspend fun runInScope(scope: CoroutineScope) {
        viewModel.storeAlbumTracks(albums, selectedTracks.readAlbumTracks())
    }
}
