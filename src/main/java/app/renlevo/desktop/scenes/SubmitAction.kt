/*
 * Submits a shortcut entry: it clears the filter, resets the recording label and text through
 * clearEntry, then applies the overrides with this entry's binding cleared, or, when
 * conflictingActions reports any, records the entry as a conflict with a null chord.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.desktop.KeyChord
import app.renlevo.desktop.keybindings.clearAction
import app.renlevo.desktop.keybindings.conflictingActions
import app.renlevo.desktop.shortcuts.ShortcutEntry

private class SubmitAction(
    private val entry: ShortcutEntry,
    private val overrides: Map<String, String?>,
    private val onApply: (Map<String, String?>) -> Unit,
    private val filter: MutableState<String?>,
    private val recordingLabel: MutableState<String?>,
    private val text: MutableState<String>,
    private val conflict: MutableState<Pair<String, KeyChord?>?>,
) : () -> Unit {
    override fun invoke() {
        filter.value = null
        clearEntry(recordingLabel, text)
        if (conflictingActions(entry.id, overrides).isEmpty()) {
            conflict.value = null
            onApply(clearAction(entry.id, overrides))
        } else {
            // No overrides are applied on this path; only the conflict state is set.
            conflict.value = entry.id to null
        }
    }
}
