package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.model.NoteRecordParser
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ScheduleHelper
import app.renlevo.android.model.SortOrder
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import java.time.LocalDate

private fun getEditingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setEditingFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getSavingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSavingFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getNameText(state: MutableState<String>): String = state.value

private fun setNameText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun getCommentText(state: MutableState<String>): String = state.value

private fun setCommentText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun getPublicFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPublicFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getConfirmFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getRefreshingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshingFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getSortOrder(state: MutableState<SortOrder>): SortOrder = state.value

private fun setSortOrder(
    state: MutableState<SortOrder>,
    value: SortOrder,
) {
    state.value = value
}

private fun getSearchText(state: MutableState<String>): String = state.value

private fun setSearchText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun getSelectionMode(state: MutableState<Boolean>): Boolean = state.value

private fun setSelectionMode(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getCountValue(state: MutableState<Int?>): Int? = state.value

private fun setCountValue(
    state: MutableState<Int?>,
    value: Int?,
) {
    state.value = value
}

private fun getScrollOffset(state: MutableState<Float>): Float = state.value

private fun setScrollOffset(
    state: MutableState<Float>,
    value: Float,
) {
    state.value = value
}

private fun getIndexValue(state: MutableState<Int>): Int = state.value

private fun setIndexValue(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

/**
 * The callback runs only if the flag is still true when the effect is disposed, so clearing the
 * flag first cancels it.
 */
private fun registerDisposable(
    onDisposed: (() -> Unit)?,
    state: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult =
    scope.onDispose {
        if (state.value) onDisposed?.invoke()
    }

private fun noOp() {}

/**
 * On success the comment callback runs and the row is marked refreshing. On failure only the
 * library refresh runs, and the refreshing flag stays as it was.
 */
private fun onRefreshResult(
    success: Boolean,
    onCancelComment: (() -> Unit)?,
    onRefreshLibrary: () -> Unit,
    refreshingState: MutableState<Boolean>,
) {
    if (success) {
        onCancelComment?.invoke()
        setRefreshingFlag(refreshingState, true)
    } else {
        onRefreshLibrary()
    }
}

private fun onSortOrderSelected(
    onSelected: ((SortOrder) -> Unit)?,
    selectedState: MutableState<SortOrder>,
    option: SortOrder,
) {
    // The local selection is written before the callback, so the row shows the new order even if
    // the callback is null.
    setSortOrder(selectedState, option)
    onSelected?.invoke(option)
}

// Leaving selection mode drops the current selection.
private fun toggleSelectionMode(
    selectionState: SongListSelectionState<Int>,
    selectionModeState: MutableState<Boolean>,
) {
    setSelectionMode(selectionModeState, !getSelectionMode(selectionModeState))
    // This reads the value just toggled, so the selection is cleared only on the switch from on to
    // off.
    if (!getSelectionMode(selectionModeState)) {
        selectionState.selectIds(emptySet())
    }
}

@Composable
private fun MixDetailRow(
    playlist: Playlist,
    onRefresh: (() -> Unit)?,
) {
    val colors = DesktopThemeColors.colors
    val comment = playlist.comment
    // The parse reruns only when the comment text changes, not on every recomposition.
    val record = remember(comment) { NoteRecordParser.findRecord(playlist.comment) }
    // Only playlists whose comment holds a mix record get this row.
    record ?: return
    // There is no key, so the date is read once per composition. A row left open past midnight
    // keeps the old day when picking the title.
    val today = remember { LocalDate.now().toString() }
    val title =
        remember(record, today) {
            ScheduleHelper.pickTitle(
                record,
                today,
                ScheduleHelper.UiStrings(
                    "Still learning you",
                    "Updated today",
                    "Updated yesterday",
                ),
            )
        }
    // Keyed on the playlist id, so switching to another playlist resets the refreshing flag to
    // false.
    val refreshing = remember(playlist.id) { mutableStateOf(false) }
    Row(
        modifier = Modifier.padding(top = Dimens.Spacing.spacing()),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.spacing()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        title?.let { chip(it) }
        if (onRefresh != null) {
            Text(
                text =
                    if (isRefreshing(refreshing)) {
                        "Refreshing, this can take a few minutes"
                    } else {
                        "Refresh this mix"
                    },
                style = AppTypography.Typography.bodyStyle(),
                color = if (isRefreshing(refreshing)) colors.textSecondary else colors.resolvedAccentSolid,
                modifier =
                    if (isRefreshing(refreshing)) {
                        // There is no press handler while refreshing, so repeated taps cannot
                        // start a second refresh.
                        Modifier
                    } else {
                        // Remembering the lambda keeps the same instance across recompositions
                        // until the flag state or callback changes.
                        Modifier.onPress(
                            remember(refreshing, onRefresh) {
                                { dismissAndInvoke2(onRefresh, refreshing) }
                            },
                        )
                    },
            )
        }
    }
}

// Saves only when the name, comment or visibility differs from the playlist.
private fun submitMix(
    playlist: Playlist?,
    onSave: ((String, String, Boolean) -> Unit)?,
    nameState: MutableState<String>,
    commentState: MutableState<String>,
    publicState: MutableState<Boolean>,
) {
    playlist ?: return
    onSave ?: return
    // A blank or whitespace-only name keeps the current name. For example, "  " saves as
    // playlist.name.
    val newName = getNameText(nameState).trim().ifEmpty { playlist.name }
    val newComment = getCommentText(commentState).trim()
    // A null comment compares as "" and a null visibility as false. Clearing an absent comment
    // therefore triggers no save.
    if (newName != playlist.name ||
        newComment != (playlist.comment ?: "") ||
        getPublicFlag(publicState) != (playlist.isPublic ?: false)
    ) {
        onSave(newName, newComment, getPublicFlag(publicState))
    }
}
