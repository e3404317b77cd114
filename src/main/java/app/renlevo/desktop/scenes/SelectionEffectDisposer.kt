package app.renlevo.desktop.scenes

import androidx.compose.runtime.DisposableEffectResult
import app.renlevo.desktop.ShortcutBindings

/**
 * Disposing the effect sets the shortcuts' capture flag ([ShortcutBindings.recording]) to false.
 */
class SelectionEffectDisposer : DisposableEffectResult {
    override fun dispose() {
        ShortcutBindings.recording = false
    }
}
