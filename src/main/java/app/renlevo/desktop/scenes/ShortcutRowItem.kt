/*
 * Renders one row of a lazy shortcut list and wires its binding chip and reset button to mutable
 * states shared with the caller. Pressing the chip starts a recording: it stores the entry in
 * filterState, marks the entry id in recordingLabel, clears filterValue and conflictState, and
 * requests focus through focusRequester. While recordingLabel matches this row, the chip echoes
 * filterValue instead of the saved binding. The reset button passes bindings rebuilt by
 * ShortcutBindings.resetOne to onApply, then clears all four states, which also ends any
 * recording.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.ShortcutBindings
import app.renlevo.desktop.ShortcutCatalog
import app.renlevo.desktop.onPress

private fun getRecordingLabel(state: MutableState<String?>): String? = state.value

private fun getFilterValue(state: MutableState<String>): String = state.value

/** Ends a recording, clearing both of its fields. */
internal fun clearEntry(recordingLabel: MutableState<String?>, text: MutableState<String>) {
    recordingLabel.value = null
    text.value = ""
}

/**
 * One row of the keyboard shortcuts list: the action label, a chip with the current
 * binding (clickable to record a new one) and a reset button for changed bindings.
 */
internal class ShortcutRowItem(
    private val items: List<ShortcutCatalog.Entry>,
    private val bindings: Map<String, String>,
    private val recordingLabel: MutableState<String?>,
    private val colors: DesktopColors,
    private val filterValue: MutableState<String>,
    private val conflictState: MutableState<Any?>,
    private val filterState: MutableState<Any?>,
    private val focusRequester: FocusRequester,
    private val onApply: (Map<String, String>) -> Unit,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // The index must lie within items; a lazy list sized to items.size keeps it in range.
        val entry = items[index]
        // Rows whose shortcut is hidden never count as changed, so they get neither the caption
        // nor a working reset button.
        val changed = entry.isShortcutShown && ShortcutBindings.isBound(entry.id, bindings)
        val shortcut = ShortcutBindings.shortcutLabel(entry.id, entry.chord, bindings)
        // recordingLabel holds a single id, so at most one row can be in recording mode at a time.
        val recording = getRecordingLabel(recordingLabel) == entry.id

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(Dimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the label all remaining width, so the chip and reset slot keep their
            // own widths.
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(text = entry.label, color = colors.textPrimary, style = AppTypography.body)
                if (changed) Text(text = "  Changed", color = colors.resolvedAccentSolid, style = AppTypography.caption)
                if (entry.isListed) Text(text = "  \u00b7 set by the system", color = colors.textTertiary, style = AppTypography.caption)
            }

            // With filterValue "Ctrl+", a recording row shows "Ctrl+…"; with it empty, it shows
            // the prompt; a non-recording row with no label shows "None".
            val keyText = when {
                recording -> {
                    if (getFilterValue(filterValue).isEmpty()) "Press new shortcut\u2026"
                    else getFilterValue(filterValue) + "\u2026"
                }
                else -> shortcut.ifEmpty { "None" }
            }

            var keyModifier: Modifier = Modifier
                .widthIn(min = 132.dp)
                .clip(RoundedCornerShape(AppShapes.chip))
                .border(1.dp, if (recording) colors.accentSolid else colors.focused, RoundedCornerShape(AppShapes.chip))
            // Without isShortcutShown the chip gets no press handler and only displays text.
            if (entry.isShortcutShown) {
                keyModifier = keyModifier.onPress {
                    filterState.value = entry
                    filterValue.value = ""
                    recordingLabel.value = entry.id
                    conflictState.value = null
                    // A failed focus request is swallowed, so the recording states set above stay
                    // in place.
                    try {
                        focusRequester.requestFocus()
                    } catch (_: Exception) { }
                }
            }

            Box(
                modifier = keyModifier.padding(horizontal = Dimens.gap, vertical = 3.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = keyText,
                    color = if (recording) colors.resolvedAccentSolid else if (entry.isShortcutShown && shortcut.isNotEmpty()) colors.textSecondary else colors.textTertiary,
                    style = AppTypography.caption,
                )
            }

            // The slot keeps its 26dp width even without the glyph, so chips line up across rows.
            var resetModifier: Modifier = Modifier.width(26.dp)
            if (changed) {
                resetModifier = resetModifier.onPress {
                    // The new map goes to onApply before the states are cleared.
                    val newBindings = ShortcutBindings.resetOne(bindings, entry.id)
                    onApply(newBindings)
                    filterState.value = null
                    recordingLabel.value = null
                    filterValue.value = ""
                    conflictState.value = null
                }
            }

            Box(modifier = resetModifier, contentAlignment = Alignment.Center) {
                if (changed) {
                    Text(text = "\u21ba", color = colors.textSecondary, style = AppTypography.body)
                }
            }
        }
    }
}
