package app.renlevo.desktop

import androidx.compose.runtime.DisposableEffectResult

class CallbackClearer(): DisposableEffectResult {
    /**
     * Clears all three handlers so no stale callback outlives the effect.
     */
    override fun dispose() {
        ShortcutHandlers.setKeyHandler(null)
        ShortcutHandlers.setCloseHandler(null)
        ShortcutHandlers.setSecondaryKeyHandler(null)
    }
}
