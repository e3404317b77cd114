/*
 * Builds a coroutine action that loads tracks, runs them through prepareTracks, then delivers that
 * prepared list to onResult.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

fun TrackListLoader(
    controller: AppController,
    loadTracks: suspend () -> List<Track>,
    onResult: (List<Track>) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    onResult(controller.prepareTracks(loadTracks()))
}
