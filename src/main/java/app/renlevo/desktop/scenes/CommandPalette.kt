/*
 * Draws a modal command palette over the screen: the typed query narrows the command list through
 * CommandFilter, one row is highlighted, and a key press or click on an enabled entry dismisses
 * the palette and then passes that entry's target to onSelect. The selection is kept as a raw
 * index in state and clamped into the filtered range on every recomposition, so the highlight
 * stays valid when the list shrinks; any query change moves it back to the first row. Helpers
 * below build the shortcut hint for rating commands from ShortcutBindings and map six destinations
 * to lowercase labels.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Destination
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.ShortcutBindings
import app.renlevo.desktop.onPress
import app.renlevo.desktop.withContentDescription

/**
 * The command palette overlay: a centered panel with a search field; arrow keys,
 * Enter and the mouse pick a command and Escape dismisses.
 */
@Composable
internal fun CommandPalette(
    commands: List<CommandEntry>,
    onSelect: (Action) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf(0) }
    val commandPaletteFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val filtered = CommandFilter.filter(commands, query)
    // Clamping keeps the index inside the current list, for example selected 4 with 3 matches
    // gives 2. coerceAtLeast(0) is needed because an empty list would give the range 0..-1, which
    // coerceIn rejects with an exception; with it, an empty list gives 0.
    val highlighted = selected.coerceIn(0, (filtered.size - 1).coerceAtLeast(0))
    // Does nothing when the list is empty, since getOrNull returns null, or when the highlighted
    // entry is disabled. Otherwise it dismisses first and then reports the target.
    val activate = {
        filtered.getOrNull(highlighted)?.let {
            if (it.enabled) {
                onDismiss()
                onSelect(it.target)
            }
        }
    }
    // Keyed on query, so every edit returns the highlight to the top row; it also runs once on
    // first composition.
    LaunchedEffect(query) { selected = 0 }
    LaunchedEffect(highlighted) {
        // Keep the highlighted row in view.
        if (filtered.isNotEmpty()) {
            // Any failure from the scroll animation is discarded here, so it does not propagate
            // out of the effect.
            runCatching { listState.animateScrollToItem(highlighted) }
        }
    }
    // The dimmed full-screen backdrop dismisses the palette when pressed.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).onPress(onDismiss),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier
                .padding(top = 120.dp)
                .width(560.dp)
                .shadow(24.dp, RoundedCornerShape(AppShapes.panelRadius))
                .clip(RoundedCornerShape(AppShapes.panelRadius))
                .background(colors.canvas)
                .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.panelRadius))
                .onPress {}
                .onPreviewKeyEvent {
                    // Preview handlers see a key before the focused text field, so arrows and
                    // Enter are taken here before the field can use them. Key-up events return
                    // false and pass through.
                    if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (it.key) {
                        // Returning true marks the key as consumed.
                        Key.Escape -> { onDismiss(); true }
                        Key.DirectionDown -> {
                            // Wraps from the last row to the first, for example index 2 of 3
                            // becomes (2 + 1) % 3 = 0.
                            if (filtered.isNotEmpty()) selected = (highlighted + 1) % filtered.size
                            true
                        }
                        Key.DirectionUp -> {
                            // Adding the size before the modulo keeps the result non-negative, for
                            // example index 0 of 3 becomes (0 - 1 + 3) % 3 = 2.
                            if (filtered.isNotEmpty()) selected = (highlighted - 1 + filtered.size) % filtered.size
                            true
                        }
                        // Both Enter keys run the same activate path as a click on the highlighted
                        // row.
                        Key.Enter, Key.NumPadEnter -> { activate(); true }
                        else -> false
                    }
                }
                .padding(Dimens.panelPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.gap),
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AppShapes.controlRadius))
                    .background(colors.inputBackground)
                    .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.controlRadius))
                    .padding(horizontal = Dimens.gap, vertical = 10.dp),
            ) {
                // The hint text is drawn in the same Box beneath the field and only while the
                // query is empty.
                if (query.isEmpty()) {
                    Text("Go to, or do", color = colors.textTertiary, style = AppTypography.body)
                }
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.withContentDescription("Go to, or do")
                        .fillMaxWidth()
                        .focusRequester(commandPaletteFocus),
                    textStyle = TextStyle(color = colors.textPrimary, fontSize = AppTypography.body.fontSize),
                    cursorBrush = SolidColor(colors.accentSolid),
                    singleLine = true,
                )
            }
            if (filtered.isEmpty()) {
                Text(
                    "No matches",
                    Modifier.padding(Dimens.gap, Dimens.gap),
                    color = colors.textTertiary,
                    style = AppTypography.body,
                )
            } else {
                Box(Modifier.fillMaxWidth()) {
                    LazyColumn(
                        Modifier.fillMaxWidth().heightIn(max = 360.dp), listState,
                    ) {
                        // Rows are keyed by title, so titles within the filtered list must be
                        // unique for the lazy list to accept them.
                        items(
                            filtered,
                            key = { it.title },
                        ) { q ->
                            CommandRow(q, filtered.getOrNull(highlighted) === q) {
                                // Acts on the clicked row rather than the highlighted one, with
                                // the same enabled check and dismiss-then-select order as
                                // activate.
                                if (q.enabled) {
                                    onDismiss()
                                    onSelect(q.target)
                                }
                            }
                        }
                    }
                    // The scrollbar sits over the list at its full size and follows the same
                    // listState.
                    Box(Modifier.matchParentSize()) {
                        AutoHideScrollbar(this, listState)
                    }
                }
            }
        }
    }
    // Focus goes to the search field after the first composition so typing starts there at once; a
    // failed request is ignored.
    LaunchedEffect(Unit) { runCatching { commandPaletteFocus.requestFocus() } }
}

/**
 * The enabled parameter tells whether this row is the highlighted one. The entry's own enabled
 * flag only dims the row to 40% opacity, and the click still reaches onClick, which performs the
 * check.
 */
@Composable
private fun CommandRow(q: CommandEntry, enabled: Boolean, onClick: () -> Unit) {
    val colors = DesktopThemeColors.current
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    Row(
        Modifier.fillMaxWidth()
            .alpha(if (q.enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(AppShapes.controlRadius))
            .background(
            when {
                // The highlight takes precedence over hover, so a hovered highlighted row keeps
                // the focused color.
                enabled -> colors.focused
                isHovered -> colors.elevated
                else -> Color.Transparent
            },
        ).hoverable(interactionSource)
            .onPress(onClick)
            .padding(horizontal = Dimens.gap, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.gap),
    ) {
        Text(
            q.title,
            Modifier.weight(1f),
            color = colors.textPrimary,
            style = AppTypography.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The shortcut hint appears only when the entry has one.
        q.shortcut?.let { Text(it, color = colors.textTertiary, style = AppTypography.caption) }
    }
}

/** The shortcut hint for a rating command, read from the live bindings.
 *  Falls back to Ctrl+Alt+N when the action is unbound. */
internal fun shortcutLabel(n: Int): String {
    // n = 0 selects the unrate action and every other value selects rate.
    val action = if (n == 0) "unrate" else "rate"
    // When unbound, the label is built from n, for example n = 3 gives "Ctrl+Alt+3".
    if (!ShortcutBindings.isBound(action)) return "Ctrl+Alt+$n"
    // When bound, the label is the first chord whose key is the digit as text, so n = 3 looks for
    // key "3". If no chord matches, the result is an empty string.
    return ShortcutBindings.chordsFor(action)
        .firstOrNull { it.key == n.toString() }?.toString() ?: ""
}

/**
 * Only these six destinations have labels; a lookup for any other destination returns null.
 */
internal val labels: Map<Destination, String> = mapOf(
    Destination.HOME to "home",
    Destination.SEARCH to "search",
    Destination.ARTISTS to "artists",
    Destination.ALBUMS to "albums",
    Destination.SONGS to "songs",
    Destination.FAVORITES to "favorites",
)
