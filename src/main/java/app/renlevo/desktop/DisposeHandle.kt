/*
 * Ends a Compose disposable effect by telling the view model to release its subscriptions.
 */
package app.renlevo.desktop

import androidx.compose.runtime.DisposableEffectResult

class DisposeHandle(controller: DesktopViewModel) : DisposableEffectResult {
    private val controller = controller
    override fun dispose() {
        controller.releaseSubscriptions()
    }
}
