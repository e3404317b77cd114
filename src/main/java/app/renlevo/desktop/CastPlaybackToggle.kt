/*
 * Coroutine block that starts or stops playback on the state's device through the playback
 * service; a stop request also clears the cast clock first.
 */
package app.renlevo.desktop

import app.renlevo.desktop.AppController.PlaybackState
import kotlinx.coroutines.CoroutineScope

internal class CastPlaybackToggle(
    private val shouldPlay: Boolean,
    private val appController: AppController,
    private val state: PlaybackState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!shouldPlay) {
            // The clear runs under the clock's own lock, so code that synchronizes on the same
            // object cannot interleave with it.
            synchronized(appController.castClock()) {
                appController.castClock().clear()
            }
        }
        // A play request for a local state ends here, so start is only sent to non-local devices;
        // stop is still sent for any state.
        if (shouldPlay && PlaybackState.isLocal(state)) return@invoke
        if (shouldPlay) {
            appController.playbackService().start(PlaybackState.device(state))
        } else {
            appController.playbackService().stop(PlaybackState.device(state))
        }
    }
}
