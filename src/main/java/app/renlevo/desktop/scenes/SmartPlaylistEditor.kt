/*
 * Builds the modal dialog for creating or editing a smart playlist, plus a small "SMART" badge and
 * a one-line summary string. The dialog copies the playlist's name, match mode, sort, limit and
 * rules into Compose state keyed on the playlist id. RuleRow, EditorPicker and EditorField edit
 * that state in place. Only the save action turns it back into a SmartPlaylist, through
 * toSmartRules and parseLimit, and hands it to onSave. Changing a rule's field goes through
 * withField so its operator and value stay consistent with the new field, while Cancel and the
 * backdrop call onDismiss without passing the edited values.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.SmartRule
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.withContentDescription

@Composable
fun SmartBadge() {
    // The text uses resolvedAccentSolid, while the border below uses accentSolid at 60% alpha, so
    // the outline is fainter than the label.
    val colors = DesktopThemeColors.getColors()
    Text(
        text = "SMART",
        style = AppTypography.Typography.base().copy(fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp),
        color = colors.resolvedAccentSolid,
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .border(1.dp, colors.accentSolid.copy(alpha = 0.6f), RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp)
    )
}

@Composable
fun SmartPlaylistEditorPrompt(
    playlist: SmartPlaylist,
    playlists: List<Pair<String, String>> = emptyList(),
    onSave: (SmartPlaylist) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = DesktopThemeColors.getColors()
    // Every piece of editor state is remembered with playlist.id as the key, so opening a
    // different playlist re-seeds the fields, while recompositions of the same playlist keep the
    // user's unsaved edits.
    var name by remember(playlist.id) { mutableStateOf(playlist.name) }
    var match by remember(playlist.id) { mutableStateOf(playlist.match) }
    var sort by remember(playlist.id) { mutableStateOf(playlist.sort) }
    // The limit is edited as free text, with null shown as an empty field, and is parsed only on
    // save.
    var limit by remember(playlist.id) { mutableStateOf(playlist.limit?.toString() ?: "") }
    val rules = remember(playlist.id) {
        mutableStateListOf<EditableSmartRule>().apply {
            playlist.rules.forEach { add(EditableSmartRule(it.field, it.op, it.value)) }
            // A playlist with no rules still opens with one blank GENRE/CONTAINS row, so the
            // editor never shows an empty rule list.
            if (isEmpty()) add(newRule())
        }
    }
    val nameFocusRequester = remember { FocusRequester() }
    val playlistIds = remember(playlists) { playlists.map { it.first }.toSet() }
    // The PLAYLIST field is offered only when there is at least one playlist to pick; with an
    // empty list, every other field entry is offered.
    val availableFields = remember(playlists) {
        SmartRule.Field.entries.filter { it != SmartRule.Field.PLAYLIST || playlists.isNotEmpty() }
    }
    // A name of only spaces trims to empty, so it leaves Save disabled and makes the save action a
    // no-op.
    val canSave = name.trim().isNotEmpty()
    // Shared by the Save button and the Done key of both text fields, so pressing Done with a
    // blank name does nothing.
    val save = {
        if (canSave) {
            onSave(
                playlist.copy(
                    name = name.trim(),
                    rules = toSmartRules(rules.toList()),
                    match = match,
                    sort = sort,
                    limit = parseLimit(limit)
                )
            )
        }
    }

    // Full-screen dimmed backdrop; pressing it dismisses the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The panel has a fixed 460×480 size, and it gets its own empty press handler, separate
        // from the backdrop's dismiss handler.
        Column(
            modifier = Modifier
                .width(460.dp)
                .height(480.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.Shapes.large()))
                .clip(RoundedCornerShape(AppShapes.Shapes.large()))
                .background(colors.chrome)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.Shapes.large()))
                .onPress({})
                .padding(Dimens.Spacing.large()),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium())
        ) {
            Text(
                text = if (playlist.name.isEmpty()) "New Smart Playlist" else "Edit Smart Playlist",
                style = AppTypography.Typography.title(),
                color = colors.textPrimary
            )
            // Only this middle section scrolls, through weight(1f), so the title and the
            // Cancel/Save row stay visible however many rules are added.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium())
            ) {
                EditorField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = "Name",
                    onDone = save,
                    focusRequester = nameFocusRequester
                )

                EditorSectionHeader("Rules")
                SegmentedControl(listOf(SmartPlaylist.Match.ALL, SmartPlaylist.Match.ANY), match, { if (it == SmartPlaylist.Match.ALL) "All rules" else "Any rule" }) { match = it }
                // key(rule.id) ties each row's remembered state, such as an open dropdown, to its
                // rule, so removing a middle row does not shift that state onto its neighbour.
                rules.forEach { rule ->
                    key(rule.id) {
                        RuleRow(
                            rule = rule,
                            fields = availableFields,
                            playlists = playlists,
                            canRemove = rules.size > 1,
                            onChange = { updated -> rules.indexOfFirst { it.id == rule.id }.takeIf { it >= 0 }?.let { rules[it] = updated.copy(id = rule.id) } },
                            onRemove = { rules.removeAll { it.id == rule.id } }
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.Shapes.medium()))
                        .onPress { rules.add(newRule()) }
                        .padding(vertical = Dimens.Spacing.tiny()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.resolvedAccentSolid
                    )
                    Text(
                        text = "Add Rule",
                        style = AppTypography.Typography.button(),
                        color = colors.resolvedAccentSolid
                    )
                }

                EditorSectionHeader("Order")
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Sort", style = AppTypography.Typography.body(), color = colors.textPrimary)
                    Box(modifier = Modifier.weight(1f))
                    // The picker shows the current sort's label and offers every Sort entry.
                    EditorPicker(sort.label, SmartPlaylist.Sort.entries, { it.label }) { sort = it }
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Limit", style = AppTypography.Typography.body(), color = colors.textPrimary)
                    Box(modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.width(90.dp)) {
                        // Non-numeric, zero or negative input is accepted while typing; parseLimit
                        // turns it into no limit on save.
                        EditorField(
                            value = limit,
                            onValueChange = { limit = it },
                            placeholder = "No limit",
                            onDone = save
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.small(), Alignment.End)
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.Shapes.small()))
                        .background(colors.focused)
                        .onPress(onDismiss)
                        .padding(horizontal = Dimens.Spacing.large(), vertical = 10.dp)
                ) {
                    Text("Cancel", style = AppTypography.Typography.button(), color = colors.textPrimary)
                }
                // Save is shown disabled until the trimmed name is non-empty.
                primaryButton("Save", save, canSave)
            }
        }
    }

    // Focuses the name field when the dialog first appears and again whenever it is re-keyed to
    // another playlist.
    LaunchedEffect(playlist.id) { nameFocusRequester.requestFocus() }
}

/**
 * Draws one rule as field picker, operator picker, value editor and remove icon; every edit is
 * reported as a whole new EditableSmartRule through onChange.
 */
@Composable
private fun RuleRow(
    rule: EditableSmartRule,
    fields: List<SmartRule.Field>,
    playlists: List<Pair<String, String>>,
    canRemove: Boolean,
    onChange: (EditableSmartRule) -> Unit,
    onRemove: () -> Unit
) {
    val colors = DesktopThemeColors.getColors()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.tiny())
    ) {
        EditorPicker(rule.field.label, fields, { it.label }) { field ->
            onChange(withField(rule, field, playlists.map { it.first }.toSet(), playlists.firstOrNull()?.first))
        }
        // Only the operators allowed for the current field are offered; withField has already
        // moved an operator the new field does not allow.
        EditorPicker(rule.op.label, rule.field.getAllowedOperators(), { it.label }) { onChange(rule.copy(op = it)) }
        Box(modifier = Modifier.weight(1f)) {
            if (rule.field == SmartRule.Field.PLAYLIST) {
                // The value holds a playlist id, but the picker shows the matching playlist name.
                // An id that matches no playlist shows "Choose".
                EditorPicker(playlists.firstOrNull { it.first == rule.value }?.second ?: "Choose", playlists, { it.second }) { onChange(rule.copy(value = it.first)) }
            } else if (rule.op.needsValue) {
                EditorField(
                    value = rule.value,
                    onValueChange = { onChange(rule.copy(value = it)) },
                    placeholder = rule.field.getValuePlaceholder(),
                    onDone = {}
                )
            } else {
                Box(modifier = Modifier.fillMaxWidth())
            }
        }
        Icon(
            Icons.Filled.RemoveCircle,
            contentDescription = "Remove Rule",
            modifier = Modifier
                .size(16.dp)
                .then(if (canRemove) Modifier.onPress(onRemove) else Modifier),
            tint = if (canRemove) colors.textTertiary else colors.textTertiary.copy(alpha = 0.3f)
        )
    }
}

@Composable
private fun EditorSectionHeader(text: String) {
    val colors = DesktopThemeColors.getColors()
    Text(
        text = text,
        style = AppTypography.Typography.base().copy(fontWeight = FontWeight.SemiBold),
        color = colors.textSecondary,
        modifier = Modifier.padding(top = Dimens.Spacing.tiny())
    )
}

/**
 * Generic dropdown: a closed chip shows the given label, and choosing an option closes the menu
 * before calling onSelect. Each picker instance keeps its own open flag.
 */
@Composable
private fun <T> EditorPicker(label: String, options: List<T>, labelFor: (T) -> String, onSelect: (T) -> Unit) {
    val colors = DesktopThemeColors.getColors()
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(AppShapes.Shapes.medium()))
                .background(colors.inputBackground)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.Shapes.medium()))
                .onPress { open = true }
                .padding(start = Dimens.Spacing.small(), end = 2.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = label,
                style = AppTypography.Typography.body(),
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Icon(
                Icons.Filled.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.textSecondary
            )
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.background(colors.chrome)
        ) {
            options.forEach { option ->
                val text = labelFor(option)
                DropdownMenuItem(
                    text = {
                        Text(
                            text = text,
                            style = if (text == label) AppTypography.Typography.button() else AppTypography.Typography.body(),
                            color = if (text == label) colors.resolvedAccentSolid else colors.textPrimary
                        )
                    },
                    onClick = {
                        open = false
                        onSelect(option)
                    }
                )
            }
        }
    }
}

/**
 * Single-line text input with its placeholder drawn underneath it in the same Box; the placeholder
 * only appears while the value is empty.
 */
@Composable
private fun EditorField(value: String, onValueChange: (String) -> Unit, placeholder: String, onDone: () -> Unit, focusRequester: FocusRequester? = null) {
    val colors = DesktopThemeColors.getColors()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.Shapes.medium()))
            .background(colors.inputBackground)
            .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.Shapes.medium()))
            .padding(horizontal = Dimens.Spacing.small(), vertical = 6.dp)
    ) {
        if (value.isEmpty()) {
            Text(text = placeholder, style = AppTypography.Typography.body(), color = colors.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = colors.textPrimary, fontSize = AppTypography.Typography.body().fontSize),
            cursorBrush = SolidColor(colors.accentSolid),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            modifier = Modifier
                .withContentDescription(placeholder)
                .fillMaxWidth()
                .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
        )
    }
}

/**
 * Builds a short description from the stored playlist, e.g. three rules, ANY match and limit 25
 * give "3 rules · match any · limit 25"; with no limit the last part is left out.
 */
fun playlistSummary(playlist: SmartPlaylist): String {
    val parts = mutableListOf<String>()
    // Zero rules reads "0 rules"; only exactly one rule uses the singular form.
    parts += if (playlist.rules.size == 1) "1 rule" else "${playlist.rules.size} rules"
    parts += if (playlist.match == SmartPlaylist.Match.ALL) "match all" else "match any"
    playlist.limit?.let { parts += "limit $it" }
    return parts.joinToString(" · ")
}

private fun newRule() = EditableSmartRule(SmartRule.Field.GENRE, SmartRule.Op.CONTAINS, "")

/**
 * Converts editor rows to saved rules, trimming each value. A CONTAINS rule with "  " is dropped,
 * " rock " becomes "rock", and an operator with needsValue false is kept even with an empty value.
 */
fun toSmartRules(rules: List<EditableSmartRule>): List<SmartRule> =
    rules.mapNotNull {
        val value = it.value.trim()
        if (!it.op.needsValue || value.isNotEmpty()) SmartRule(it.field, it.op, value) else null
    }

/**
 * Accepts only positive whole numbers after trimming: " 25 " gives 25, while "0", "-3", "abc", ""
 * and values too large for Int all give null, meaning no limit.
 */
fun parseLimit(text: String): Int? = text.trim().toIntOrNull()?.takeIf { value -> value > 0 }

/**
 * Moves [rule] to [field], keeping its operator when the new field allows it. A playlist rule keeps a known
 * playlist id or falls back to [fallbackPlaylistId]; other fields drop a value that is a playlist id.
 */
fun withField(
    rule: EditableSmartRule,
    field: SmartRule.Field,
    playlistIds: Set<String>,
    fallbackPlaylistId: String?
): EditableSmartRule {
    // Falls back to the field's default operator only when the current one is not in the new
    // field's allowed list.
    val op = if (field.getAllowedOperators().contains(rule.op)) rule.op else field.getDefaultOperator()
    val value = if (field == SmartRule.Field.PLAYLIST) {
        // Switching a text rule with value "rock" to PLAYLIST replaces "rock" with the first
        // playlist's id, or with an empty value when there are no playlists.
        if (playlistIds.contains(rule.value)) rule.value else fallbackPlaylistId ?: ""
    } else if (playlistIds.contains(rule.value)) {
        ""
    } else {
        rule.value
    }
    // copy leaves the rule's other properties, including its id, unchanged, so the editor row
    // keeps its identity across a field change.
    return rule.copy(field = field, op = op, value = value)
}
