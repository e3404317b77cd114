/*
 * Passes the held track list, in its given order, to the controller's desktop downloads in a
 * single call.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class DownloadTracksRunner(
    private val controller: AppController,
    private val tracks: List<Track>,
) {
    suspend fun runWithScope(scope: CoroutineScope) {
        controller.desktopDownloads().downloadTracks(tracks)
    }
}
