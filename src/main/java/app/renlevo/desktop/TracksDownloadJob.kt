/*
 * Passes a whole list of tracks to the view model's downloads in one batch call.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class TracksDownloadJob(val viewModel: DesktopViewModel, val tracks: List<Track>) {
    suspend fun execute(scope: CoroutineScope) {
        viewModel.downloads.downloadTracks(tracks)
    }
}
