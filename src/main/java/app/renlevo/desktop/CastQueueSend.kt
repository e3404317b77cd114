/*
 * Coroutine block that calls the playback service's sendTo for the state's device; runCatching
 * discards any exception it throws, so the launching coroutine never fails.
 */
package app.renlevo.desktop

import app.renlevo.desktop.AppController.PlaybackState
import kotlinx.coroutines.CoroutineScope

internal class CastQueueSend(
    private val appController: AppController,
    private val state: PlaybackState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            appController.playbackService().sendTo(PlaybackState.device(state))
        }
    }
}
