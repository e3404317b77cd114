package app.renlevo.desktop.scenes

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType

/**
 * Decides whether a key event is an Enter (or numpad Enter) key press that
 * no other handler has already consumed.
 */
object EnterKeyMatcher {
    /**
     * Only KeyDown matches, so the KeyUp that ends the same press never triggers a second time.
     */
    fun isEnterPress(
        type: KeyEventType,
        key: Key,
        consumedByOtherHandler: Boolean,
    ): Boolean =
        type == KeyEventType.KeyDown &&
            (key == Key.Enter || key == Key.NumPadEnter) &&
            !consumedByOtherHandler
}
