/*
 * Forwards a track to the view model's downloads for removal when run.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

/** Deletes the download of [track]. */
class RemoveTrackDownloadTask(
    private val viewModel: DesktopViewModel,
    private val track: Track,
) {
    suspend fun runSuspend() {
        // Only the id is passed; other track fields are ignored.
        viewModel.downloads.deleteDownload(track.id)
    }
}
