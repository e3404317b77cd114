/*
 * A suspending step that hands the whole track to the view model's downloads.downloadTrack.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private class TrackDownloadStartCoroutine(val viewModel: DesktopViewModel, val track: Track) {
  suspend fun runSuspend() {
    viewModel.downloads.downloadTrack(track)
  }
}
