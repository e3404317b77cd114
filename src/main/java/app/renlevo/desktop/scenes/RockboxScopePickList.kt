/*
 * Shows a fixed-height, bordered and scrollable list of scope choices for Rockbox sync, with a
 * scrollbar laid over it. Drawing the rows is left to renderScopePickList, which gets the entries,
 * the set, the callback, the theme colors and the column's scope. One remembered list state links
 * the column and the scrollbar. The private helpers below each read or write the value of one
 * MutableState.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.rockbox.RockboxSyncActivity
import app.renlevo.desktop.rockbox.RockboxSyncConfig
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.SyncPreview
import kotlin.Pair

/**
 * This is the height of the whole pick list, about five rows. Anything taller than 240dp scrolls
 * inside it.
 */
private val itemSpacingDp = 240.dp

/**
 * Entries are drawn in the order given, and an empty list leaves only the framed box. The list,
 * the set and onSelect go to renderScopePickList unchanged.
 */
@Composable
fun RockboxScopePickList(
    list: List<Pair<String, String>>,
    set: Set<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Theme colors are read on each composition, and their focused color draws the border.
    val colors = DesktopThemeColors.getColors()
    // The same remembered state goes to both the column and the scrollbar, so the scrollbar
    // follows the column's scroll position, which lasts across recompositions.
    val state = rememberLazyListState()
    // The caller's modifier comes first and the fixed height is added after it. Children of a Box
    // stack in order, so the scrollbar is drawn above the list.
    Box(
        modifier = modifier.fillMaxWidth().height(itemSpacingDp),
        contentAlignment = Alignment.TopStart
    ) {
        // Clipping comes before the border, with the same 8dp shape, so rows that scroll under a
        // rounded corner are cut off inside the outline.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, colors.focused, RoundedCornerShape(8.dp)),
            state = state
        ) {
            // The column's LazyListScope is passed in as this, so whatever renderScopePickList
            // adds becomes items of this column.
            renderScopePickList(list, onSelect, set, colors, this)
        }

        // The test tag lets UI tests find the scrollbar.
        AutoHideLazyListScrollbar(
            state = state,
            modifier = Modifier.testTag("rockbox-scope-pick-scrollbar")
        )
    }
}

/**
 * Writing a MutableState's value through any of these setters causes composables that read that
 * state to recompose.
 */
private fun getConfig(state: MutableState<RockboxSyncConfig>): RockboxSyncConfig = state.value
private fun setConfig(state: MutableState<RockboxSyncConfig>, config: RockboxSyncConfig) { state.value = config }
private fun getSelection(state: MutableState<RockboxSyncSelection>): RockboxSyncSelection = state.value
private fun setSelection(state: MutableState<RockboxSyncSelection>, selection: RockboxSyncSelection) { state.value = selection }
private fun getScopes(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value
private fun setScopes(state: MutableState<List<Pair<String, String>>>, list: List<Pair<String, String>>) { state.value = list }
private fun getSelectedScopes(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value
private fun setSelectedScopes(state: MutableState<List<Pair<String, String>>>, list: List<Pair<String, String>>) { state.value = list }
private fun getExcludedScopes(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value
private fun setExcludedScopes(state: MutableState<List<Pair<String, String>>>, list: List<Pair<String, String>>) { state.value = list }
private fun getStatus(state: MutableState<SyncProfile>): SyncProfile = state.value
private fun setStatus(state: MutableState<SyncProfile>, profile: SyncProfile) { state.value = profile }
private fun getQuery(state: MutableState<String>): String = state.value
private fun setQuery(state: MutableState<String>, value: String) { state.value = value }
private fun getEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setEnabled2(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getFolder(state: MutableState<String>): String = state.value
private fun setFolder(state: MutableState<String>, value: String) { state.value = value }
private fun getSyncState(state: MutableState<RockboxSyncActivity>): RockboxSyncActivity = state.value
private fun setSyncState(state: MutableState<RockboxSyncActivity>, activity: RockboxSyncActivity) { state.value = activity }
private fun getProgress(state: MutableState<SyncPreview>): SyncPreview = state.value
private fun setProgress(state: MutableState<SyncPreview>, preview: SyncPreview) { state.value = preview }
private fun getName(state: MutableState<String>): String = state.value
private fun setName(state: MutableState<String>, value: String) { state.value = value }
