/*
 * Acts on a list of tracks according to its download state. It does nothing when unavailable and
 * removes each stored download when already downloaded. In any other state it downloads the whole
 * list.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.DownloadState
import kotlinx.coroutines.CoroutineScope

private class DownloadTracksJob(
    private val state: DownloadState,
    private val appController: AppState,
    private val tracks: MutableState<List<Track>>,
) {
    suspend fun downloadAll(scope: CoroutineScope) {
        when (state) {
            DownloadState.UNAVAILABLE -> return
            // Deletes one track at a time, using the list held in tracks.value when the loop
            // starts.
            DownloadState.DOWNLOADED -> tracks.value.forEach { track ->
                appController.downloads().deleteDownload(track.id)
            }
            else -> appController.downloads().downloadTracks(tracks.value)
        }
    }
}
