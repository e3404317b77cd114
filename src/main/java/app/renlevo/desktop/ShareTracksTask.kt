/*
 * Captures sharing arguments and forwards them to the view-model when run.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

/**
 * Share the selected tracks via the view-model.
 */
class ShareTracksTask(
    private val viewModel: DesktopViewModel,
    private val destination: String,
    private val includeLyrics: Boolean,
    private val label: String,
    private val tracks: List<Track>,
) {
    suspend fun runInScope(scope: CoroutineScope) {
        // The view-model takes label and tracks first, then destination and the lyrics flag.
        viewModel.shareTracks(label, tracks, destination, includeLyrics)
    }
}
