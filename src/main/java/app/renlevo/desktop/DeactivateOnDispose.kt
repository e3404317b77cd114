/*
 * Turns the controller inactive when the Compose effect that returned this result is disposed.
 */
package app.renlevo.desktop

import androidx.compose.runtime.DisposableEffectResult

class DeactivateOnDispose(private val controller: AppController) : DisposableEffectResult {
    override fun dispose() {
            controller.setActive(false)
        }
}
