package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class LoadTracksAction(
    private val viewModel: DesktopViewModel,
    private val name: String,
    private val tracks: List<Track>
) {
    suspend fun invokeInScope(scope: CoroutineScope) {
        // The third and fourth parameters keep their default values
        viewModel.loadTrackList(name, tracks, refresh = true)
    }
}
