/*
 * Starts a download of the given track through the view model's downloads.
 */
package app.renlevo.desktop

suspend fun trackDownload(viewModel: DesktopViewModel, track: app.renlevo.android.model.Track) {
    viewModel.downloads().downloadTrack(track)
}
