/*
 * Renders a modal shortcuts editor over a dimmed backdrop: a filterable, grouped list of catalog
 * actions, each showing its current chord, where clicking a row starts capturing a new key
 * combination. All editing state lives in remembered state inside KeyboardShortcutsSheet: which
 * action is recording, the held-modifier preview, a warning hint, a pending conflict and the
 * filter text. Every binding change is computed by ShortcutBindings from the current bindings map
 * and handed to onBindingsChanged, never stored here. Key presses reach the outer box's preview
 * handler, which either dismisses on Escape or, while recording, turns the press into a KeyChord,
 * checks it with blockReason and actionsToClear, and then binds it, shows a warning, or raises a
 * conflict banner. ShortcutRow draws one row and becomes a focusable key sink only while it is the
 * row being recorded.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.isAltGraphDown
import app.renlevo.desktop.ShortcutBindings.BlockReason
import app.renlevo.desktop.ShortcutBindings.KeyChord
import app.renlevo.desktop.ShortcutBindings
import app.renlevo.desktop.ShortcutCatalog
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.KeyLabels
import app.renlevo.desktop.onPress
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography

/**
 * bindings is only read here; every change goes out through onBindingsChanged, so the caller must
 * pass the updated map back in for rows, the conflict check and the Restore Defaults button to
 * reflect it.
 */
@Composable
fun KeyboardShortcutsSheet(
    onDismiss: () -> Unit,
    bindings: Map<String, String> = emptyMap(),
    onBindingsChanged: (Map<String, String>) -> Unit = { },
) {
    val colors = DesktopThemeColors.getColors()
    val focusRequester = remember { FocusRequester() }
    // Id of the action whose chord is being captured, or null when no capture is running.
    val recording = remember { mutableStateOf<String?>(null) }
    // Modifiers held during a capture, shown in the row instead of its chord, for example
    // Ctrl+Shift; empty when none are held.
    val modifierPrefix = remember { mutableStateOf("") }
    // Warning text for a rejected chord, shown under the header and inside the recording row; null
    // hides it.
    val hint = remember { mutableStateOf<String?>(null) }
    // Action id and chord awaiting confirmation because other actions already use that chord; a
    // null chord switches the banner to the action's default shortcut and makes Use here clear the
    // action instead.
    val conflict = remember { mutableStateOf<Pair<String, KeyChord?>?>(null) }
    val filter = remember { mutableStateOf("") }

    // requestFocus throws if the requester is not yet attached to a node, so the failure is
    // swallowed rather than crashing the sheet.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // Re-runs whenever the recording id changes, including a switch from one row straight to
    // another. Leaving ends the capture, so the shortcuts run again after the sheet closes mid-recording.
    DisposableEffect(recording.value) {
        // Publishes on the shared ShortcutBindings object whether any row is capturing right now.
        ShortcutBindings.recording = recording.value != null
        SelectionEffectDisposer()
    }

    // Both left and right variants of each modifier; pressing one alone only refreshes the preview
    // and never completes a chord, and listing Meta here means a lone Meta press takes that path
    // rather than the system-key hint.
    val modifierKeys = setOf(
        Key.CtrlLeft,
        Key.CtrlRight,
        Key.AltLeft,
        Key.AltRight,
        Key.ShiftLeft,
        Key.ShiftRight,
        Key.MetaLeft,
        Key.MetaRight,
    )

    // Falls back to the raw id when the catalog has no entry for it, so a conflict message is
    // never blank.
    fun label(id: String) = ShortcutCatalog.entries.firstOrNull { it.id == id }?.label ?: id

    // Ends the capture only; hint and conflict are reset separately by the callers that need it.
    fun clearEntry() {
        recording.value = null
        modifierPrefix.value = ""
    }

    // Leaves any pending conflict banner in place; switching straight from one row to another also
    // resets the modifier preview.
    fun startRecording(id: String) {
        hint.value = null
        recording.value = id
        modifierPrefix.value = ""
        runCatching { focusRequester.requestFocus() }
    }

    // Writes the new binding, then drops the banner, the hint and the capture, so the sheet
    // returns to its idle state.
    fun apply(id: String, chord: KeyChord) {
        onBindingsChanged(ShortcutBindings.bindAction(id, chord, bindings))
        conflict.value = null
        hint.value = null
        clearEntry()
    }

    // Turns one key event into an outcome for action id: Escape cancels, Backspace disables the
    // action, a lone modifier updates the preview, and any other labelled key becomes a chord that
    // is rejected, flagged as a conflict, or bound.
    fun recordKey(id: String, event: KeyEvent) {
        if (event.key == Key.Escape) {
            clearEntry()
            return
        }
        if (event.key == Key.Backspace) {
            onBindingsChanged(ShortcutBindings.disableAction(id, bindings))
            hint.value = null
            clearEntry()
            return
        }
        if (event.key in modifierKeys) {
            modifierPrefix.value = modifierLabel(event.isCtrlPressed, event.isAltPressed, event.isShiftPressed)
            return
        }
        // A key with no label ends this call without ending the capture, so the user can press
        // something else.
        val keyName = KeyLabels.labelOf(event.key.keyCode) ?: return
        val combo = KeyChord(
            key = keyName,
            ctrl = event.isCtrlPressed,
            alt = event.isAltPressed,
            shift = event.isShiftPressed,
        )
        // A non-null reason keeps the capture running and shows why the chord cannot be used.
        val reason = ShortcutBindings.blockReason(id, combo)
        if (reason != null) {
            hint.value = reason.description
            return
        }
        // Other actions that would lose this chord if it were bound to id; any of them turns the
        // result into a conflict prompt instead of a write.
        val taken = ShortcutBindings.actionsToClear(id, combo, bindings)
        if (taken.isNotEmpty()) {
            hint.value = null
            conflict.value = id to combo
            clearEntry()
            return
        }
        apply(id, combo)
    }

    // Called by the banner's Use here button; a null chord clears the action's own binding, and
    // anything else binds the chord as usual.
    fun assign(id: String, new: KeyChord?) {
        if (new == null) {
            onBindingsChanged(ShortcutBindings.clearAction(id, bindings))
            conflict.value = null
        } else {
            apply(id, new)
        }
    }

    // Joins the labels of the actions that hold the chord, for example ids labelled Copy and
    // Duplicate give "Copy, Duplicate"; a null chord asks which actions clash with the action
    // itself.
    fun conflictDescription(id: String, chord: KeyChord?): String {
        val taken = if (chord == null) {
            ShortcutBindings.conflictingActions(id, bindings)
        } else {
            ShortcutBindings.actionsToClear(id, chord, bindings)
        }
        return taken.joinToString(", ") { label(it) }
    }

    // Full-window backdrop that holds focus and the sheet-wide key handler; a press on it
    // dismisses the sheet.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                val active = recording.value
                // With no capture running, only an Escape key-down is handled here, and it closes
                // the sheet.
                if (active == null) {
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                        onDismiss()
                        return@onPreviewKeyEvent true
                    }
                    // Returning false lets every other key, such as typing in the filter field,
                    // reach its target.
                    return@onPreviewKeyEvent false
                }
                // Key-up events are swallowed during a capture; releasing a modifier refreshes the
                // preview, so releasing Shift while Ctrl stays down turns Ctrl+Shift into Ctrl.
                if (event.type != KeyEventType.KeyDown) {
                    if (event.key in modifierKeys) {
                        modifierPrefix.value =
                            modifierLabel(event.isCtrlPressed, event.isAltPressed, event.isShiftPressed)
                    }
                    return@onPreviewKeyEvent true
                }
                // Escape cancels the capture only; a second Escape then reaches the idle branch
                // above and dismisses the sheet.
                if (event.key == Key.Escape) {
                    clearEntry()
                } else if (event.key == Key.Backspace) {
                    // Backspace goes through disableAction, while the row's Clear link uses
                    // clearAction.
                    onBindingsChanged(ShortcutBindings.disableAction(active, bindings))
                    hint.value = null
                    clearEntry()
                } else if (event.key in modifierKeys) {
                    modifierPrefix.value =
                        modifierLabel(event.isCtrlPressed, event.isAltPressed, event.isShiftPressed)
                } else if (event.isMetaPressed) {
                    hint.value = BlockReason.SYSTEM.description
                } else if (isAltGraphDown(event)) {
                    hint.value = BlockReason.NEEDS_CTRL.description
                } else {
                    // An unlabelled key is consumed without ending the capture.
                    val keyName = KeyLabels.labelOf(event.key.keyCode) ?: return@onPreviewKeyEvent true
                    val chord = KeyChord(
                        key = keyName,
                        ctrl = event.isCtrlPressed,
                        alt = event.isAltPressed,
                        shift = event.isShiftPressed,
                    )
                    val reason = ShortcutBindings.blockReason(active, chord)
                    // The capture stays active, so the next key press is a fresh attempt.
                    if (reason != null) {
                        hint.value = reason.description
                    } else {
                        val taken = ShortcutBindings.actionsToClear(active, chord, bindings)
                        // On a clash nothing is written yet: the capture ends and the banner asks
                        // whether to take the chord over.
                        if (taken.isNotEmpty()) {
                            hint.value = null
                            conflict.value = active to chord
                            clearEntry()
                        } else {
                            onBindingsChanged(ShortcutBindings.bindAction(active, chord, bindings))
                            conflict.value = null
                            hint.value = null
                            clearEntry()
                        }
                    }
                }
                // While recording, every key event is consumed, so none reaches the filter field
                // or anything beneath.
                true
            }
            .onPress { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        // The panel is 600 dp wide and 86 percent of the available height, with its header,
        // scrolling list and footer stacked top to bottom.
        Column(
            modifier = Modifier
                .width(600.dp)
                .fillMaxHeight(0.86f)
                .shadow(24.dp, RoundedCornerShape(AppShapes.dialog))
                .clip(RoundedCornerShape(AppShapes.dialog))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.dialog))
                .onPress { },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = Dimens.large(),
                        top = Dimens.large(),
                        end = Dimens.large(),
                    ),
                verticalArrangement = Arrangement.spacedBy(Dimens.medium()),
            ) {
                Text(
                    text = "Keyboard Shortcuts",
                    style = AppTypography.title(),
                    color = colors.textPrimary,
                )
                Text(
                    text = "Every shortcut in the menu bar, in one list.",
                    style = AppTypography.caption(),
                    color = colors.textSecondary,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.medium()),
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(AppShapes.chip))
                            .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.chip))
                            .padding(horizontal = Dimens.medium(), vertical = Dimens.small()),
                    ) {
                        // Placeholder drawn in the same box beneath the field, only while the
                        // filter is empty.
                        if (filter.value.isEmpty()) {
                            Text(
                                text = "Filter shortcuts",
                                style = AppTypography.body(),
                                color = colors.textTertiary,
                            )
                        }
                        BasicTextField(
                            value = filter.value,
                            onValueChange = { filter.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(
                                color = colors.textPrimary,
                                fontSize = AppTypography.body().fontSize,
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(colors.accentSolid),
                        )
                    }
                    // Hands back an empty bindings map and resets the banner, hint and capture;
                    // the button is disabled while the map is already empty.
                    RenleVoButton(
                        text = "Restore Defaults",
                        onClick = {
                            onBindingsChanged(emptyMap())
                            conflict.value = null
                            hint.value = null
                            clearEntry()
                        },
                        variant = ButtonVariant.SECONDARY,
                        enabled = bindings.isNotEmpty(),
                    )
                }
                // The banner appears only while a conflict is pending and shows its own values,
                // independent of the list filter.
                conflict.value?.let { (id, chord) ->
                    val takenLabels = conflictDescription(id, chord)
                    // Either the action's default shortcut or the chord range being assigned
                    val shortcutText = if (chord == null) {
                        // An action missing from the catalog, or one with no default chord, yields
                        // an empty string.
                        ShortcutCatalog.entries.firstOrNull { it.id == id }?.chord ?: ""
                    } else {
                        // When more than one candidate chord applies, only the first and last are
                        // shown with an ellipsis between them; a single candidate is shown as it
                        // is.
                        val chords = ShortcutBindings.candidateChords(id, chord)
                        if (chords.size > 1) "${chords.first()} \u2026 ${chords.last()}" else chords.single().toString()
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(AppShapes.chip))
                            .border(1.dp, colors.statusWarn, RoundedCornerShape(AppShapes.chip))
                            .padding(Dimens.medium()),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Dimens.medium()),
                    ) {
                        // The verb switches to "are" when the joined labels contain a comma, so
                        // one holder reads like "Ctrl+F is already Find."
                        Text(
                            text = "$shortcutText ${if (takenLabels.contains(",")) "are" else "is"} already $takenLabels.",
                            style = AppTypography.body(),
                            color = colors.textPrimary,
                            modifier = Modifier.weight(1f),
                        )
                        // Confirms the takeover through assign.
                        RenleVoButton(
                            text = "Use here",
                            onClick = { assign(id, chord) },
                            variant = ButtonVariant.PRIMARY,
                        )
                        // Drops the banner and leaves the bindings untouched.
                        RenleVoButton(
                            text = "Cancel",
                            onClick = { conflict.value = null },
                            variant = ButtonVariant.SECONDARY,
                        )
                    }
                }
                // Page-level copy of the rejection hint, shown even when the recording row is
                // scrolled out of view.
                hint.value?.let {
                    Text(
                        text = it,
                        style = AppTypography.caption(),
                        color = colors.statusWarn,
                    )
                }
            }
            // Weight 1 gives the list all the height left between the header and the footer, so
            // only the list scrolls.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(
                        horizontal = Dimens.large(),
                        vertical = Dimens.medium(),
                    ),
                verticalArrangement = Arrangement.spacedBy(Dimens.small()),
            ) {
                // The trimmed query matches labels case-insensitively as a substring; a blank
                // query shows every entry.
                val query = filter.value.trim()
                ShortcutCatalog.entriesByGroup.forEach { (group, items) ->
                    val shown = if (query.isEmpty()) items
                    else items.filter { it.label.contains(query, ignoreCase = true) }
                    // A group whose entries are all filtered out emits neither its header nor its
                    // rows.
                    if (shown.isNotEmpty()) {
                        // Header keys are prefixed with "group-" so they stay distinct from row
                        // keys.
                        item(key = "group-${group.name}") {
                            Text(
                                text = group.title,
                                style = AppTypography.caption(),
                                color = colors.textSecondary,
                                modifier = Modifier.padding(top = Dimens.medium()),
                            )
                        }
                        // Row keys combine the group name and the entry label.
                        items(
                            shown,
                            key = { entry -> "${group.name}-${entry.label}" },
                        ) { item ->
                            val chord = ShortcutBindings.shortcutLabel(item.id, item.chord, bindings).takeIf { it.isNotEmpty() }
                            // An empty effective label becomes null so the row shows Not set; the
                            // preview, hint and focus requester go only to the row being recorded,
                            // and all other rows get blank values.
                            ShortcutRow(
                                formatted = chord,
                                label = item.label,
                                recording = recording.value == item.id,
                                modifierPrefix = if (recording.value == item.id) modifierPrefix.value else "",
                                hint = if (recording.value == item.id) hint.value else null,
                                onStartRecording = { startRecording(item.id) },
                                onRecord = { event -> recordKey(item.id, event) },
                                focusRequester = if (recording.value == item.id) focusRequester else null,
                                onClear = {
                                    onBindingsChanged(
                                        ShortcutBindings.clearAction(
                                            item.id,
                                            bindings
                                        )
                                    )
                                    conflict.value = null
                                    hint.value = null
                                    clearEntry()
                                },
                                colors = colors,
                            )
                        }
                    }
                }
            }
            // The footer stays pinned below the list because the list takes all the weighted
            // space.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Dimens.large()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.medium()),
            ) {
                Text(
                    text = "Click a shortcut to change it. Backspace clears it, Esc cancels.",
                    style = AppTypography.caption(),
                    color = colors.textTertiary,
                    modifier = Modifier.weight(1f),
                )
                RenleVoButton(
                    text = "Done",
                    onClick = onDismiss,
                    variant = ButtonVariant.PRIMARY,
                )
            }
        }
    }
}

/**
 * Builds the preview from the held modifiers in Ctrl, Alt, Shift order and drops the trailing
 * plus: Ctrl and Shift give "Ctrl+Shift", and none gives an empty string; Meta is not shown.
 */
private fun modifierLabel(ctrl: Boolean, alt: Boolean, shift: Boolean): String = buildString {
    if (ctrl) append("Ctrl+")
    if (alt) append("Alt+")
    if (shift) append("Shift+")
}.removeSuffix("+")

/**
 * One list row: label and optional hint on the left, then the chord or capture prompt, then a
 * Clear link; it owns no state and reports presses and keys through its callbacks.
 */
@Composable
private fun ShortcutRow(
    formatted: String?,
    label: String,
    recording: Boolean,
    modifierPrefix: String,
    hint: String?,
    onStartRecording: () -> Unit,
    onRecord: (KeyEvent) -> Unit,
    focusRequester: FocusRequester?,
    onClear: () -> Unit,
    colors: DesktopColors,
) {
    // While recording, the prompt shows until a modifier is held, then the modifier preview takes
    // its place; otherwise the formatted chord or Not set is shown.
    val shown = if (recording) {
        if (modifierPrefix.isEmpty()) "Press a key combination" else modifierPrefix
    } else {
        formatted ?: "Not set"
    }
    // Only a row given a focus requester becomes focusable and captures keys; the others get a
    // plain Modifier.
    val captureModifier = if (focusRequester != null) {
        Modifier
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent {
                // Every key event that reaches this row is forwarded and consumed.
                onRecord(it)
                true
            }
    } else {
        Modifier
    }

    // The capture modifier is applied before the press handler and the visual decoration, so focus
    // and key capture cover the whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(captureModifier)
            .onPress(onStartRecording)
            .clip(RoundedCornerShape(AppShapes.chip))
            .background(if (recording) colors.accentSolid.copy(alpha = 0.14f) else Color.Transparent)
            .border(
                1.dp,
                if (recording) colors.accentSolid else colors.border,
                RoundedCornerShape(AppShapes.chip),
            )
            .padding(
                vertical = Dimens.small(),
                horizontal = Dimens.small(),
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.medium()),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Dimens.hairline()),
        ) {
            Text(
                text = label,
                style = AppTypography.body(),
                color = colors.textPrimary,
            )
            // The hint is shown only while this row records, even if a hint is passed in.
            hint?.takeIf { recording }?.let {
                Text(
                    text = it,
                    style = AppTypography.caption(),
                    color = colors.statusWarn,
                )
            }
        }
        // The recording row draws its prompt in the accent colour so the active capture stands
        // out.
        Text(
            text = shown,
            style = AppTypography.code(),
            color = if (recording) colors.accentSolid else colors.textPrimary,
        )
        // The Clear link has its own press handler inside the row's press area; its vertical
        // padding is one dp more than the hairline spacing.
        Text(
            text = "Clear",
            style = AppTypography.caption(),
            color = colors.textTertiary,
            modifier = Modifier
                .clip(RoundedCornerShape(AppShapes.chip))
                .onPress(onClear)
                .padding(
                    vertical = Dimens.hairline() + 1.dp,
                    horizontal = Dimens.small(),
                ),
        )
    }
}
