package app.renlevo.desktop.scenes

import androidx.compose.runtime.DisposableEffectResult
import app.renlevo.desktop.keybindings.enabled

/**
 * Disposing the effect sets the package-level enabled flag to false.
 */
class SelectionEffectDisposer : DisposableEffectResult {
    override fun dispose() {
        enabled = false
    }
}
