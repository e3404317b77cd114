/*
 * Shows a modal dialog with one single-line text field, a Cancel button and a confirm button.
 * Confirm hands back the trimmed text and stays disabled while the field is blank. NamePrompt
 * passes its arguments straight through in the order TextInputDialog expects. The field's state is
 * remembered across recompositions, so it starts from initial and keeps what the user types.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.compositeOver
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.focusRequester
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton

/** Asks for a line of text, such as a name: [title], a field starting at [initial], Cancel and [confirmLabel] (off while blank). */
@Composable
fun TextInputDialog(
    title: String,
    confirmLabel: String,
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    label: String? = null,
    autoFocus: Boolean = true,
) {
    val colors = DesktopThemeColors.colors
    // The selection is collapsed at initial.length, which puts the caret at the end: "Mix" places
    // it at 3. With no remember key, a later change to initial is ignored while the dialog stays
    // shown.
    var field by remember { mutableStateOf(androidx.compose.ui.text.input.TextFieldValue(initial, androidx.compose.ui.text.TextRange(initial.length))) }
    val value = field.text
    // The requester is remembered so the same instance that focusRequester attaches to the field
    // is the one the effect asks for focus.
    val focus = remember { androidx.compose.ui.focus.FocusRequester() }
    // The effect is keyed on Unit, so it runs once each time the dialog enters composition.
    // runCatching swallows any failure from requestFocus, so the dialog still shows without focus.
    if (autoFocus) androidx.compose.runtime.LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Confirm sends value.trim(), so "  Road  " arrives as "Road". The isNotBlank check keeps a
    // field of only spaces from ever confirming an empty name.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = AppTypography.titleMedium, color = colors.textPrimary) },
        text = { OutlinedTextField(field, { field = it }, singleLine = true, label = label?.let { { Text(it) } }, modifier = androidx.compose.ui.Modifier.focusRequester(focus)) },
        containerColor = colors.elevated.compositeOver(colors.canvasOpaque),
        dismissButton = { Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small)) { primaryButton("Cancel", onDismiss, primary = false) } },
        confirmButton = { primaryButton(confirmLabel, { onConfirm(value.trim()) }, enabled = value.isNotBlank()) },
    )
}

/** Asks for a name: [TextInputDialog] with [value] to start from; [label] and [autoFocus] are the field's. */
@Composable
fun NamePrompt(
    title: String,
    confirmLabel: String,
    value: String,
    label: String,
    autoFocus: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) = TextInputDialog(title, confirmLabel, value, onConfirm, onDismiss, label, autoFocus)
