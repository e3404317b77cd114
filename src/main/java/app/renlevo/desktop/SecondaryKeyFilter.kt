/*
 * Returns secondaryKeyHandler's result for the event, or false while no handler is registered.
 */
package app.renlevo.desktop

import androidx.compose.ui.input.key.KeyEvent

object SecondaryKeyFilter : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return ShortcutHandlers.secondaryKeyHandler?.invoke(event) ?: false
    }
}
