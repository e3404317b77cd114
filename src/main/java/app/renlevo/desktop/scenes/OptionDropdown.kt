/*
 * Draws a secondary-style button labelled with the current value that opens a dropdown of the
 * given options, each shown through the label function. Whether the menu is open lives in
 * remembered local state, so it survives recomposition until the menu is dismissed or an option is
 * picked.
 */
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
import app.renlevo.desktop.primaryButton

/** A button showing [current]; it opens a menu of [options], each named by [label], and reports the choice. */
@Composable
fun <T> OptionDropdown(
    current: String,
    options: List<T>,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        primaryButton(current, { open = true }, primary = false)
        // Clicking outside or any other dismissal only closes the menu; nothing is reported to
        // onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (option in options) {
                // A pick closes the menu first and then hands that option to onSelect.
                DropdownMenuItem(text = { Text(label(option)) }, onClick = { open = false; onSelect(option) })
            }
        }
    }
}
