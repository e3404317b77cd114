/*
 * Persists a progress value into desktop settings after a 400 ms pause.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedProgressWrite(
    private val appController: AppController,
    private val progress: Float
) {
    suspend fun runDelayedUpdate(scope: CoroutineScope) {
        delay(400)
        // Copies the current settings with only the progress field replaced, so every other
        // setting stays unchanged.
        appController.settingsStore().update { withProgress(progress, it) }
    }

    private fun withProgress(progress: Float, settings: DesktopSettings): DesktopSettings =
        settings.copy(progress = progress)
}
