/*
 * Holds the swappable key, close and secondary key handlers. The fields are volatile so that each
 * reassignment is seen across threads.
 */
package app.renlevo.desktop

import androidx.compose.ui.input.key.KeyEvent

object ShortcutHandlers {
    @Volatile var keyHandler: ((KeyEvent) -> Boolean)? = null
    @Volatile var closeHandler: (() -> Unit)? = null
    @Volatile var secondaryKeyHandler: ((KeyEvent) -> Boolean)? = null
}
