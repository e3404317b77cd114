/*
 * Coroutine block for the end of a track on a device: it asks the controller to advance past
 * target at index, and if that fails it posts a status message naming the device.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.desktop.AppController.PlaybackState
import kotlinx.coroutines.CoroutineScope

internal class CastTrackEndHandler(
    private val appController: AppController,
    private val state: PlaybackState,
    private val target: Track,
    private val index: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only report the stop if no newer playback request has replaced this one.
        if (!appController.tryAdvance(PlaybackState.device(state), target, index) &&
            appController.currentIndexRef().get() == index
        ) {
            // Example: with index 3, if the user has since moved to index 5, the index check fails
            // and no message appears, even though advancing failed.
            appController.setStatus(
                "${appController.deviceLabel(PlaybackState.device(state))} stopped accepting " +
                    "tracks, so playback here has stopped.",
            )
        }
    }
}
