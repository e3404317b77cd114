/*
 * Coroutine block that starts playback on the state's device, using the timestamp captured at
 * construction rather than the time it eventually runs.
 */
package app.renlevo.desktop

import app.renlevo.desktop.AppController.PlaybackState
import kotlinx.coroutines.CoroutineScope

internal class CastPlaybackStart(
    private val appController: AppController,
    private val state: PlaybackState,
    private val now: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        appController.startOn(PlaybackState.device(state), now)
    }
}
