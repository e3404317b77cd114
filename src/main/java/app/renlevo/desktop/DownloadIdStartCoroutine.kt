/*
 * A suspending step that deletes a track's download, passing only its id to the view model's
 * downloads.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private class DownloadIdStartCoroutine(val viewModel: DesktopViewModel, val track: Track) {
  suspend fun runSuspend() {
    viewModel.downloads.deleteDownload(track.id)
  }
}
