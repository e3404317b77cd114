/*
 * Unregisters the key, close and secondary key shortcut handlers when its Compose effect leaves
 * composition.
 */
package app.renlevo.desktop

import androidx.compose.runtime.DisposableEffectResult

class ShortcutHandlersClearer(): DisposableEffectResult {
    override fun dispose() {
        ShortcutHandlers.keyHandler = null
        ShortcutHandlers.closeHandler = null
        ShortcutHandlers.secondaryKeyHandler = null
    }
}
