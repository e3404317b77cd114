/*
 * Runs as a suspending loop in a pointer-input scope that never returns on its own and ends only
 * when its scope is cancelled.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType

// A secondary-button press fills the menu with freshly built entries and consumes the event.
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal suspend fun AwaitPointerEventScope.awaitSecondaryClick(
    itemsProvider: androidx.compose.runtime.State<() -> List<MenuEntry>>,
    items: androidx.compose.runtime.MutableState<List<MenuEntry>>
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press && event.button == PointerButton.Secondary) {
            // The provider is read at press time, so the menu reflects the latest lambda and data.
            val entries = itemsProvider.value.invoke()
            items.value = entries
            // Other event types and buttons pass through unconsumed.
            event.changes.forEach { it.consume() }
        }
    }
}
