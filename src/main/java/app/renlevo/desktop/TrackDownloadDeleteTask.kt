/*
 * A suspending step that removes a track's download, passing only its id to
 * downloads.deleteDownload.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private class TrackDownloadDeleteTask(val viewModel: DesktopViewModel, val track: Track) {
  suspend fun runSuspend() {
    viewModel.downloads.deleteDownload(track.id)
  }
}
