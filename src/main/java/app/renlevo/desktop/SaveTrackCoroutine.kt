/*
 * A suspending step that saves one track through the view model's saveTrack.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private class SaveTrackCoroutine(val viewModel: DesktopViewModel, val track: Track) {
  suspend fun runSuspend() {
    viewModel.saveTrack(track)
  }
}
