/*
 * A click action for a shortcut row: it clears the conflict and the filter, sets an empty
 * recording label and the entry id as text, then requests focus.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.renlevo.desktop.KeyChord
import app.renlevo.desktop.shortcuts.ShortcutEntry

private class ResetAndFocusAction(
    private val entry: ShortcutEntry,
    private val scope: RowScope,
    private val conflict: MutableState<Pair<String, KeyChord?>?>,
    private val filter: MutableState<String?>,
    private val recordingLabel: MutableState<String?>,
    private val text: MutableState<String>,
    private val focusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        conflict.value = null
        filter.value = null
        recordingLabel.value = ""
        text.value = entry.id
        // runCatching keeps a failing requestFocus from throwing out of the action, so the resets
        // above stay applied.
        scope.runCatching { focusRequester.requestFocus() }
    }
}
