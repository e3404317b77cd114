/*
 * Passes each key event to KeyNavigator, then returns keyHandler's result, or false when no
 * handler is set.
 */
package app.renlevo.desktop

import androidx.compose.ui.input.key.KeyEvent

object PrimaryKeyFilter : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        KeyNavigator.onKeyEvent(event)
        return ShortcutHandlers.keyHandler?.invoke(event) ?: false
    }
}
