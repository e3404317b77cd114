package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import app.renlevo.desktop.onPress

/** The app's drop-down menus. */
object RenleVoMenu {
    /**
     * [content] with [items] (built when it opens) as its drop-down menu: a secondary click opens
     * it, and so does a press that [content] does not take itself.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun CapsuleButton(items: () -> List<MenuEntry>, content: @Composable () -> Unit) {
        var open by remember { mutableStateOf(false) }
        Box(Modifier.onPress { open = true }.onPointerEvent(PointerEventType.Press) { if (it.button == PointerButton.Secondary) open = true }) {
            content()
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                if (open) for (item in items().toContextMenuItems()) {
                    DropdownMenuItem(text = { Text(item.label) }, onClick = { open = false; item.onClick() })
                }
            }
        }
    }
}
