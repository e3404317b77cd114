/*
 * Builds the parts of an up-next queue scene: a context menu of save and resume entries, a clear
 * button, track rows and two collapsible headers for earlier tracks and play history. Expansion
 * and sync state lives in MutableState<Boolean> objects owned by the caller, read and written
 * through small getter and setter helpers. Toggle functions flip those flags from remembered click
 * lambdas, so a click changes state and recomposition redraws the header. The history header's
 * count depends on a second flag that only expanding the history sets.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress

private val defaultRowPadding: Dp = Dimens.Spacing.base()


/**
 * Returns four entries in a fixed order: Save as Playlist, Save Queue, a divider, then Resume
 * Saved Queue. hasPairing is read once and reused for both queue entries.
 */
fun buildMenuItems(canSaveAsPlaylist: Boolean, onSaveAsPlaylist: () -> Unit, queueActions: QueueActions): List<MenuEntry> {
    // Save Queue needs both a pairing and canSaveQueue(). Resume needs only the pairing. Save as
    // Playlist depends on canSaveAsPlaylist alone.
    val hasPairing = queueActions.hasPairing()
    return listOf<MenuEntry>(
        MenuEntry.Item("Save as Playlist…", canSaveAsPlaylist, onSaveAsPlaylist),
        MenuEntry.Item("Save Queue…", hasPairing && queueActions.canSaveQueue(), queueActions.onSaveQueue),
        MenuEntry.Divider,
        MenuEntry.Item("Resume Saved Queue…", hasPairing, queueActions.onResumeSavedQueue)
    )
}

private fun isTrackHighlighted(track: Track): Boolean {
    return false
}

private fun noOp() {}

private fun isEarlierExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEarlierExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHistoryExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setHistoryExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLastFmSynced(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLastFmSynced(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Draws a strip one unit wide down the left edge, at the full height of the area.
private fun drawBackground(color: Color, scope: DrawScope) {
    scope.drawRect(
        color = color,
        size = Size(1.0f, scope.size.height)
    )
}

/**
 * A null callback does nothing here, which matches buildListMenu disabling the entry in that case.
 */
private fun invokeListCallbackIfSet(callback: ((List<Track>) -> Unit)?, list: List<Track>) {
    callback?.invoke(list)
}

internal fun buildListMenu(
    list: List<Track>,
    onSaveAsPlaylist: ((List<Track>) -> Unit)?,
    queueActions: QueueActions
): List<MenuEntry> {
    // The entry is enabled only for a non-empty list with a non-null callback. For example, an
    // empty list with a callback gives a disabled entry. The lambda captures this list, so it
    // saves the tracks passed now, not a later list.
    return buildMenuItems(list.isNotEmpty() && onSaveAsPlaylist != null, {
        invokeListCallbackIfSet(onSaveAsPlaylist, list)
    }, queueActions)
}

private fun invokeListCallback(callback: (List<Track>) -> Unit, list: List<Track>) {
    callback.invoke(list)
}

@Composable
private fun clearButton(list: List<Track>, colors: DesktopColors, onClear: () -> Unit) {
    val textStyle = AppTypography.Typography.label().copy(fontSize = 12.sp)
    // The press handler is attached only when there are tracks. An empty list shows a
    // tertiary-colored Clear that ignores presses, and the color follows the same check.
    val modifier = if (list.isNotEmpty())
        Modifier.onPress(onClear)
    else
        Modifier
    Text(
        text = "Clear",
        style = textStyle,
        color = if (list.isNotEmpty()) colors.accentSolid else colors.textTertiary,
        modifier = modifier
    )
}

/**
 * Fills the width with base spacing on every side and puts the pill at the start, top-aligned.
 * enabled, source and onToggle pass through unchanged.
 */
@Composable
private fun earlierRow(enabled: Boolean, source: String, onToggle: () -> Unit, scope: LazyItemScope) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = Dimens.Spacing.base(),
                vertical = Dimens.Spacing.base()
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        autoMixPill(enabled, source, onToggle)
    }
}

/**
 * Reads and writes the same state object, so successive calls alternate between expanded and
 * collapsed.
 */
private fun toggleEarlier(state: MutableState<Boolean>) {
    setEarlierExpanded(state, !isEarlierExpanded(state))
}

@Composable
private fun playedEarlierItem(
    list: List<Track>,
    startPadding: Dp,
    expanded: MutableState<Boolean>,
    scope: LazyItemScope
) {
    // Unlike the history header, the count here is always the full list size. The label and
    // tooltip follow the expanded flag. The unkeyed remembered lambda reads the flag's value at
    // click time rather than when it was created.
    disclosureHeader(
        startPadding,
        "Played earlier",
        list.size,
        isEarlierExpanded(expanded),
        remember { { toggleEarlier(expanded) } },
        if (isEarlierExpanded(expanded)) "Hide earlier tracks." else "Show tracks earlier in the queue."
    )
}

/**
 * For example, index 3 gives the key earlier-3.
 */
private fun earlierKey(index: Int): Any {
    return "earlier-" + index
}

private fun invokeWithIndex(onIndex: (Int) -> Unit, index: Int) {
    onIndex.invoke(index)
}

@Composable
private fun trackItem(
    horizontalPadding: Dp,
    list: List<Track>,
    coverImage: @Composable (String?, Modifier) -> Unit,
    onPlayAt: (Int) -> Unit,
    scope: LazyItemScope,
    index: Int
) {
    // index must lie within list bounds, or list[index] throws. The click lambda is rebuilt
    // whenever onPlayAt or index changes, and tapping calls onPlayAt with this row's index.
    trackRow(
        horizontalPadding,
        list[index],
        coverImage,
        remember(onPlayAt, index) { { invokeWithIndex(onPlayAt, index) } }
    )
}

// Expanding the history also sets the synced flag, which makes the header show the count.
private fun toggleHistory(expanded: MutableState<Boolean>, synced: MutableState<Boolean>) {
    setHistoryExpanded(expanded, !isHistoryExpanded(expanded))
    // Collapsing never clears the synced flag, so once shown, the count stays visible after later
    // collapses.
    if (isHistoryExpanded(expanded)) {
        setLastFmSynced(synced, true)
    }
}

/**
 * list is List<*> because only its size is used, as the header's count.
 */
@Composable
internal fun historyItem(
    list: List<*>,
    startPadding: Dp,
    synced: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    scope: LazyItemScope
) {
    // The count stays hidden (null) until the history has been expanded at least once. The caller
    // hands the synced flag first, and toggleHistory takes the expanded flag first.
    disclosureHeader(
        startPadding,
        "History",
        if (isLastFmSynced(synced)) list.size else null,
        isHistoryExpanded(expanded),
        remember { { toggleHistory(expanded, synced) } },
        if (isHistoryExpanded(expanded)) "Hide your Last.fm play history." else "Show your recent Last.fm play history (cross-device)."
    )
}
