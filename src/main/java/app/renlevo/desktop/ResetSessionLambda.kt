/*
 * Suspending function value that marks the session inactive in the desktop settings through the
 * controller's settings store.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.CoroutineScope

internal class ResetSessionLambda(private val controller: AppController) : suspend (CoroutineScope) -> Unit {
    /**
     * Only sessionActive changes to false, and the copy keeps all other settings as they were.
     */
    private fun resetSession(s: DesktopSettings) = s.copy(sessionActive = false)
    override suspend fun invoke(p1: CoroutineScope) {
        controller.settingsStore.update(::resetSession)
    }
}
