/*
 * Suspending function value that sets the playback reset request flag in the desktop settings
 * through the controller's settings store.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

internal class ResetPlaybackLambda(private val controller: AppController) : suspend (CoroutineScope) -> Unit {
    /**
     * Copies the given settings with only playbackResetRequested set to true, and every other
     * field keeps its value.
     */
    private fun resetPlayback(s: DesktopSettings) = s.copy(playbackResetRequested = true)
    override suspend fun invoke(p1: CoroutineScope) {
        controller.settingsStore.update(::resetPlayback)
    }
}
