/*
 * Downloads one track through the view model's downloads, suspending until the call returns.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class TrackDownloadJob(val viewModel: DesktopViewModel, val track: Track) {
    suspend fun execute(scope: CoroutineScope) {
        viewModel.downloads.downloadTrack(track)
    }
}
