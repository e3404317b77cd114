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


fun buildMenuItems(z: Boolean, function: () -> Unit, ge1: QueueActions): List<MenuEntry> {
    // Save Queue needs both a pairing and canSaveQueue(). Resume needs only the pairing. Save as
    // Playlist depends on z alone.
    val booleanValue = ge1.hasPairing()
    return listOf<MenuEntry>(
        MenuEntry.Item("Save as Playlist…", z, function),
        MenuEntry.Item("Save Queue…", booleanValue && ge1.canSaveQueue(), ge1.onSaveQueue),
        MenuEntry.Divider,
        MenuEntry.Item("Resume Saved Queue…", booleanValue, ge1.onResumeSavedQueue)
    )
}

private fun isTrackHighlighted(track: Track): Boolean {
    return false
}

private fun noOp() {}

private fun isEarlierExpanded(state: MutableState<Boolean>): Boolean {
    return state.value as Boolean
}

private fun setEarlierExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isHistoryExpanded(state: MutableState<Boolean>): Boolean {
    return state.value as Boolean
}

private fun setHistoryExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isLastFmSynced(state: MutableState<Boolean>): Boolean {
    return state.value as Boolean
}

private fun setLastFmSynced(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Draws a strip one unit wide down the left edge, at the full height of the area.
private fun drawBackground(l: Color, scope: DrawScope) {
    scope.drawRect(
        color = l,
        size = Size(1.0f, scope.size.height)
    )
}

private fun invokeListCallbackIfSet(function: ((List<Track>) -> Unit)?, list: List<Track>) {
    function?.invoke(list)
}

internal fun buildListMenu(
    list: List<Track>,
    function: ((List<Track>) -> Unit)?,
    ge1: QueueActions
): List<MenuEntry> {
    // Enabled only for a non-empty list with a callback set. The lambda still skips a null
    // callback if it is invoked anyway.
    return buildMenuItems(list.isNotEmpty() && function != null, {
        invokeListCallbackIfSet(function, list)
    }, ge1)
}

private fun invokeListCallback(function: (List<Track>) -> Unit, list: List<Track>) {
    function.invoke(list)
}

@Composable
private fun clearButton(list: List<Track>, w1: DesktopColors, function: () -> Unit) {
    val f = AppTypography.Typography.label().copy(fontSize = 12.sp)
    // An empty list gets no press handler and is drawn in the tertiary colour, so Clear never
    // fires on an empty list.
    val mod = if (list.isNotEmpty())
        Modifier.onPress(function)
    else
        Modifier
    Text(
        text = "Clear",
        style = f,
        color = if (list.isNotEmpty()) w1.accentSolid else w1.textTertiary,
        modifier = mod
    )
}

@Composable
private fun earlierRow(z: Boolean, s: String, function: () -> Unit, scope: LazyItemScope) {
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
        autoMixPill(z, s, function)
    }
}

private fun toggleEarlier(state: MutableState<Boolean>) {
    setEarlierExpanded(state, !isEarlierExpanded(state))
}

@Composable
private fun playedEarlierItem(
    list: List<Track>,
    f: Dp,
    state: MutableState<Boolean>,
    scope: LazyItemScope
) {
    disclosureHeader(
        f,
        "Played earlier",
        list.size,
        isEarlierExpanded(state),
        remember { { toggleEarlier(state) } },
        if (isEarlierExpanded(state)) "Hide earlier tracks." else "Show tracks earlier in the queue."
    )
}

private fun earlierKey(i: Int): Any {
    // Index 3 gives the key "earlier-3".
    return "earlier-" + i
}

private fun invokeWithIndex(function: (Int) -> Unit, i: Int) {
    function.invoke(i)
}

@Composable
private fun trackItem(
    f: Dp,
    list: List<Track>,
    function: @Composable (String?, Modifier) -> Unit,
    function1: (Int) -> Unit,
    scope: LazyItemScope,
    i1: Int
) {
    trackRow(
        f,
        list[i1],
        function,
        remember(function1, i1) { { invokeWithIndex(function1, i1) } }
    )
}

// Expanding the history also sets the synced flag, which makes the header show the count.
private fun toggleHistory(state: MutableState<Boolean>, state1: MutableState<Boolean>) {
    setHistoryExpanded(state, !isHistoryExpanded(state))
    // Checked after the flip, so only expanding sets the flag. Collapsing never clears it, so the
    // count stays shown.
    if (isHistoryExpanded(state)) {
        setLastFmSynced(state1, true)
    }
}

@Composable
internal fun historyItem(
    list: List<*>,
    f: Dp,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    scope: LazyItemScope
) {
    // The count stays hidden (null) until the history has been expanded at least once. Here state
    // is the synced flag and state1 the expanded flag, so toggleHistory gets them in the reverse
    // order.
    disclosureHeader(
        f,
        "History",
        if (isLastFmSynced(state)) list.size else null,
        isHistoryExpanded(state1),
        remember { { toggleHistory(state1, state) } },
        if (isHistoryExpanded(state1)) "Hide your Last.fm play history." else "Show your recent Last.fm play history (cross-device)."
    )
}
