/*
 * Builds a coroutine action that loads tracks, then requests a download for each one in list
 * order.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

fun TrackDownloadAll(
    controller: AppController,
    loadTracks: suspend () -> List<Track>,
): suspend CoroutineScope.() -> Unit = {
    loadTracks().forEach { t ->
        controller.downloads().downloadTrack(t)
    }
}
