/*
 * Removes the stored download for a track, keyed by its id.
 */
package app.renlevo.desktop

suspend fun deleteDownloadOf(viewModel: DesktopViewModel, track: app.renlevo.android.model.Track) {
    viewModel.downloads().deleteDownload(track.id)
}
