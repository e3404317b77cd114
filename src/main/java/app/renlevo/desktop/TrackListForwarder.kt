/*
 * Builds a coroutine action that loads tracks, runs them through the controller's prepareTracks,
 * and hands the result to onSelect.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

fun TrackListForwarder(
    controller: AppController,
    loadTracks: suspend () -> List<Track>,
    onSelect: (List<Track>) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    onSelect(controller.prepareTracks(loadTracks()))
}
