/*
 * Builds the desktop search screen's pieces: a search text field, a status line for loading, empty
 * and error states, a horizontally scrolling strip of filter chips, and a titled list of search
 * hits. The caller owns the query string, while SearchField keeps its own remembered
 * TextFieldValue mirror that also holds the cursor and selection. Edits pass through
 * onSearchTextChanged, which writes the mirror and reports new text upward. On recomposition, the
 * mirror is rewritten whenever the caller's query no longer matches its text. Each hit row keeps
 * its own menu-open flag.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.withContentDescription
import app.renlevo.desktop.onPress

/**
 * Horizontal inner padding of each chip; the vertical padding comes from
 * Dimens.Spacing.rowVertical.
 */
private val ChipPadding: Dp = 14.dp

/**
 * In the filter strip ItemGap's end padding (12.dp) adds to this arrangement: 12.dp + 8.dp = 20.dp
 * between neighbouring chips, and between the scope label and the first chip.
 */
private val ChipSpacing: Dp = 8.dp

/**
 * A controlled field: it only shows what query says and asks the caller to change it through
 * onQueryChange, so typing has no visible effect unless the caller feeds the new text back.
 */
@Composable
internal fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    focusRequester: FocusRequester,
) {
    val colors = DesktopThemeColors.colors
    // Used only by the Escape handler to move focus out of the field when the query is already
    // empty.
    val focusManager = LocalFocusManager.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.Radius))
            .background(colors.elevated)
            .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.Radius))
            .padding(Dimens.Spacing.innerPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
    ) {
        // Decorative icon with a null contentDescription, so accessibility services skip it.
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = colors.textSecondary,
            modifier = Modifier.size(16.dp),
        )
        // Weighted to take all width left between the search icon and the optional clear icon; the
        // placeholder and the field share its top-start corner, so the placeholder sits under the
        // input.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder is drawn only while the caller's query is empty, so it disappears as
            // soon as any text is reported upward.
            if (query.isEmpty()) {
                Text(
                    text = "Search your library",
                    style = AppTypography.Body,
                    color = colors.textTertiary,
                )
            }
            // Remembered once for the composable's lifetime, so the cursor and selection survive
            // recompositions that a plain String could not carry.
            val textFieldState = remember { mutableStateOf(TextFieldValue(query)) }
            // Re-syncs when the query was changed from outside, for example by Escape or the clear
            // icon: a mirror holding "rock" becomes "" with the cursor at 0. When the text already
            // matches, the user's own selection is left alone.
            if (readTextFieldValue(textFieldState).text != query) {
                writeTextFieldValue(
                    textFieldState,
                    TextFieldValue(query, TextRange(query.length)),
                )
            }
            // Read after the possible rewrite so the field receives the synced value in this same
            // composition.
            val textFieldValue = readTextFieldValue(textFieldState)
            BasicTextField(
                value = textFieldValue,
                onValueChange = remember(query, onQueryChange) {
                    {
                        // The lambda is remembered with query as a key, so the comparison inside
                        // always sees the current query rather than a stale one.
                        onSearchTextChanged(query, onQueryChange, textFieldState, it)
                    }
                },
                singleLine = true,
                textStyle = TextStyle(color = colors.textPrimary, fontSize = AppTypography.Body.fontSize),
                cursorBrush = SolidColor(colors.accentSolid),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onDone = remember(onSearch) {
                        { invokeOnKeyboardAction(onSearch, this) }
                    },
                    onSearch = remember(onSearch) {
                        { invokeOnKeyboardDone(onSearch, this) }
                    },
                ),
                modifier = Modifier
                    .withContentDescription("Search your library")
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .onFocusChanged(remember { { selectAllOnFocus(textFieldState, it) } })
                    .onPreviewKeyEvent(
                        remember(query, onQueryChange, focusManager) {
                            { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                                    // Escape clears a non-empty query, otherwise leaves the field
                                    if (query.isNotEmpty()) {
                                        onQueryChange("")
                                    } else {
                                        focusManager.clearFocus()
                                    }
                                    // Returning true consumes Escape so the text field does not
                                    // also act on it.
                                    true
                                } else {
                                    // Every other key or event type passes through to the field's
                                    // normal handling.
                                    false
                                }
                            }
                        },
                    ),
            )
        }
        // Shown only for a non-empty query; pressing it reports "" upward, and the resync above
        // then empties the mirror.
        if (query.isNotEmpty()) {
            Icon(
                imageVector = Icons.Filled.Clear,
                contentDescription = "Clear the search",
                tint = colors.textTertiary,
                modifier = Modifier
                    .size(16.dp)
                    .onPress(remember(onQueryChange) { { clearSearchText(onQueryChange) } }),
            )
        }
    }
}

/**
 * Renders one line per state: a small spinner with a message for Loading, muted text for Empty,
 * error-coloured text for Error, and nothing at all for Ready.
 */
@Composable
private fun StateStrip(
    state: SearchUiState,
    modifier: Modifier = Modifier,
) {
    when (state) {
        is SearchUiState.Loading -> Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
        ) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp))
            Text(text = state.message, style = AppTypography.CaptionMuted, color = DesktopThemeColors.colors.textSecondary)
        }
        is SearchUiState.Empty -> Text(state.message, modifier = modifier, style = AppTypography.CaptionMuted, color = DesktopThemeColors.colors.textTertiary)
        is SearchUiState.Error -> Text(state.message, modifier = modifier, style = AppTypography.Caption, color = DesktopThemeColors.colors.error)
        is SearchUiState.Ready -> Unit
    }
}

/**
 * Shows the scope label and then one chip per SearchFilterGroup entry, in declaration order. A
 * chip is drawn as selected when its group is in activeFilters. A click only passes the group to
 * onToggle, so the caller decides whether it is added or removed.
 */
@Composable
private fun FilterStrip(
    activeFilters: Set<SearchFilterGroup>,
    scopeLabel: String,
    onToggle: (SearchFilterGroup) -> Unit,
    modifier: Modifier = Modifier,
) {
    // horizontalScroll comes before padding, so the horizontal padding belongs to the scrolled
    // content and moves with the chips rather than staying fixed at the edges.
    Row(
        modifier = modifier
            .then(Modifier.horizontalScroll(androidx.compose.foundation.rememberScrollState()))
            .padding(horizontal = Dimens.Spacing.screenHorizontal),
        horizontalArrangement = Arrangement.spacedBy(ChipSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = scopeLabel,
            style = AppTypography.CaptionBold,
            color = DesktopThemeColors.colors.textSecondary,
            modifier = Modifier.padding(end = ItemGap),
        )
        // Every entry gets a chip whether or not it is active; selection changes only the chip's
        // colours.
        SearchFilterGroup.entries.forEach { group ->
            Chip(
                label = group.label,
                selected = group in activeFilters,
                contentDescription = "Filter by ${group.label}",
                onClick = { onToggle(group) },
                modifier = Modifier.padding(end = ItemGap),
            )
        }
    }
}

/**
 * Selected chips swap colours: accent background with background-coloured text. Unselected chips
 * use the elevated surface with primary text.
 */
@Composable
private fun Chip(
    label: String,
    selected: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DesktopThemeColors.colors
    // The clip comes before the background so the fill is rounded. The padding comes after
    // onPress, so it sits inside the pressable area and the whole chip reacts to a press.
    Text(
        text = label,
        style = AppTypography.BodyBold,
        color = if (selected) colors.background else colors.textPrimary,
        modifier = modifier
            .clip(RoundedCornerShape(AppShapes.Radius))
            .then(
                if (selected) {
                    Modifier.background(colors.accentSolid)
                } else {
                    Modifier.background(colors.elevated)
                },
            )
            .onPress(onClick)
            .semantics { this.contentDescription = contentDescription }
            .padding(horizontal = ChipPadding, vertical = Dimens.Spacing.rowVertical),
    )
}

/**
 * Shows the title and a lazy list of hits. Each row has a menu flag that a secondary mouse click
 * sets and that is cleared either by onDismissActions or by the close callback given to
 * trackItemActionsContent. The opt-in covers the PointerMatcher-based onClick.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SearchSection(
    title: String,
    hits: List<SearchHit>,
    onSelect: (SearchHit) -> Unit,
    onPlayNext: (SearchHit) -> Unit,
    onAddToQueue: (SearchHit) -> Unit,
    onSaveToPlaylist: (SearchHit) -> Unit,
    trackItemActionsContent: @Composable (SearchHit, () -> Unit) -> Unit,
    coverUrl: (SearchHit) -> String?,
    modifier: Modifier = Modifier,
) {
    val colors = DesktopThemeColors.colors
    Column(modifier = modifier) {
        Text(
            text = title,
            style = AppTypography.BodyBold,
            color = colors.textSecondary,
            modifier = Modifier.padding(
                horizontal = Dimens.Spacing.screenHorizontal,
                vertical = Dimens.Spacing.tiny,
            ),
        )
        // Rows are separated vertically by Dimens.Spacing.coverListHorizontal.
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.coverListHorizontal),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Keying by id keeps each row's remembered menu flag attached to its hit when the list
            // changes; LazyColumn rejects duplicate keys, so ids must be unique within hits.
            items(hits, key = { it.id }) { hit ->
                var menuExpanded by remember(hit.id) { mutableStateOf(false) }
                MediaListItem(
                    coverUrl = coverUrl(hit),
                    title = hit.name,
                    onClick = { onSelect(hit) },
                    // A secondary click opens the hit's actions menu.
                    modifier = Modifier.wrapContentSize(Alignment.TopEnd).onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) { menuExpanded = true },
                    subtitle = {
                        Text(
                            text = hit.subtitle,
                            style = AppTypography.CaptionMuted,
                            color = DesktopThemeColors.colors.textSecondary,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Start,
                        )
                    },
                    actions = {
                        trackItemActionsContent(hit) {
                            // Handed to the actions content so an action can close the menu after
                            // it runs.
                            menuExpanded = false
                        }
                    },
                    actionsExpanded = menuExpanded,
                    onDismissActions = { menuExpanded = false },
                )
            }
        }
    }
}

/**
 * Only reports an empty query; the field's own text is cleared later by the resync in SearchField.
 */
private fun clearSearchText(onQueryChange: (String) -> Unit) {
    onQueryChange("")
}


/** Selects the whole text when the field gains focus. */
private fun selectAllOnFocus(textFieldValue: MutableState<TextFieldValue>, focusState: FocusState) {
    // Acts only when focus is gained on non-empty text: focusing "jazz" selects the range 0 to 4.
    if (focusState.isFocused && textFieldValue.value.text.isNotEmpty()) {
        val selected = TextRange(0, textFieldValue.value.text.length)
        // Skipping an identical selection avoids a state write, and the recomposition it would
        // cause, on every focus event.
        if (selected != textFieldValue.value.selection) {
            textFieldValue.value = textFieldValue.value.copy(selection = selected)
        }
    }
}

/** Invokes the search callback for the keyboard done action. */
private fun invokeOnKeyboardAction(onSearch: () -> Unit, keyboardScope: KeyboardActionScope) {
    onSearch()
}

/**
 * Reading state through this helper still subscribes the composition to changes of the mirror.
 */
private fun readTextFieldValue(binding: MutableState<TextFieldValue>): TextFieldValue = binding.value

/** Invokes the search callback for the keyboard search action. */
private fun invokeOnKeyboardDone(onSearch: () -> Unit, keyboardScope: KeyboardActionScope) {
    onSearch()
}

/** Stores the edited value and reports the query text when it changes. */
private fun onSearchTextChanged(
    query: String,
    onQueryChange: (String) -> Unit,
    textFieldValue: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    // Stores the edit first so its cursor and selection are kept; the resync check then finds
    // matching text and leaves them unchanged.
    writeTextFieldValue(textFieldValue, value)
    // Cursor moves and selection changes keep the same text, so moving the caret inside "rock"
    // never calls onQueryChange.
    if (query != value.text) {
        onQueryChange(value.text)
    }
}

/**
 * Together with selectAllOnFocus, the only places that assign the mirror.
 */
private fun writeTextFieldValue(binding: MutableState<TextFieldValue>, value: TextFieldValue) {
    binding.value = value
}
