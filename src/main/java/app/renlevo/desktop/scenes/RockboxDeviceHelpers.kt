/*
 * Small helpers wrap single state writes and coroutine launches so the Rockbox scene's callbacks
 * stay short, and albumRowItem draws one numbered track row inside a lazy list. A pending copy is
 * held as a Triple of file, display name and an already-in-library flag. Clearing it sets it to
 * null, and completing a copy also raises a refresh counter. Rating writes and device deletes run
 * on the caller's CoroutineScope, and the caller's delete callback runs after the queue's delete
 * returns, within the same coroutine.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxDownloadQueue
import app.renlevo.desktop.rockbox.RockboxLibraryMatcher
import app.renlevo.desktop.rockbox.RockboxRatingSync
import app.renlevo.desktop.rockbox.RockboxRatingSyncController
import app.renlevo.desktop.rockbox.writePlan
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers of the Rockbox device scene and its album drill-down: the loading view, the empty
// track view, a track row, and the small state updates they rely on.

@androidx.compose.runtime.Composable
private fun loadingContent(c: DesktopColors) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = c.resolvedAccentSolid)
        // An empty Box of medium spacing size leaves a gap between the spinner and the text.
        Box(Modifier.size(Dimens.Spacing.medium))
        Text("Loading RockBox files… please wait", color = c.textSecondary, style = AppTypography.Typography.bodySmall())
    }
}

private fun selectAlbum(state: MutableState<RockboxAlbumItem?>, album: RockboxAlbumItem) {
    state.value = album
}

private fun queuePendingCopy(
    state: MutableState<Triple<File, String, Boolean>?>,
    file: File,
    fileName: String,
    alreadyInLibrary: Boolean
) {
    // The Triple order is file, display name, already-in-library flag, and readers must take its
    // parts in that order.
    state.value = Triple(file, fileName, alreadyInLibrary)
}

private fun clearPendingCopy(state: MutableState<Triple<File, String, Boolean>?>) {
    state.value = null
}

private fun copyCompleted(
    pending: MutableState<Triple<File, String, Boolean>?>,
    refreshKey: MutableState<Int>
) {
    pending.value = null
    // Each completion adds one to the counter, for example 3 becomes 4, so anything keyed on it
    // sees a new value even when the same file is copied twice in a row.
    refreshKey.value = refreshKey.value + 1
}

private fun launchApplyRatings(
    scope: CoroutineScope,
    ratingSync: RockboxRatingSyncController,
    subsonicApi: SubsonicApi?,
    onProgress: (Int, Int, String) -> Unit,
    plan: RockboxRatingSync.WritePlan
) {
    // launch returns at once, so the caller does not wait while the plan is written; progress
    // comes back only through onProgress.
    scope.launch {
        ratingSync.writePlan(plan, subsonicApi, onProgress)
    }
}

private fun resetRatingSync(ratingSync: RockboxRatingSyncController, readBusy: MutableState<Boolean>) {
    // The busy flag is cleared before the controller is reset, so the flag is false even if reset
    // throws.
    readBusy.value = false
    ratingSync.reset()
}

private fun clearTitleAndStatus(
    titleState: MutableState<String?>,
    statusTextState: MutableState<String?>
) {
    titleState.value = null
    statusTextState.value = null
}

private fun deleteInBackground(
    scope: CoroutineScope,
    delete: () -> Unit,
    downloadQueue: RockboxDownloadQueue,
    device: RockboxDevice,
    isThemeRoot: Boolean,
    groupKey: File
) {
    scope.launch {
        // delete() follows in the same coroutine, so it runs after deleteFromDevice returns and is
        // skipped if that call throws.
        downloadQueue.deleteFromDevice(device, groupKey, isThemeRoot)
        delete()
    }
}

private fun invokeWithIndex(function: (Int) -> Unit, index: Int) {
    function(index)
}

private fun invokeWithFileAndName(
    function: (File, String) -> Unit,
    variant: File?,
    file: String
) {
    // variant!! throws NullPointerException for a null variant; albumRowItem passes a File taken
    // from the list, which is declared non-null.
    function(variant!!, file)
}

@androidx.compose.runtime.Composable
private fun emptyTracksContent(c: DesktopColors) {
    Text("No tracks.", color = c.textTertiary, style = AppTypography.Typography.bodySmall())
}

@androidx.compose.runtime.Composable
internal fun albumRowItem(
    files: List<File>,
    colors: DesktopColors,
    onDeleteClick: (File, String) -> Unit,
    onIndexClick: ((Int) -> Unit)?,
    itemScope: LazyItemScope,
    index: Int
) {
    // index points into files and must be in range, or this throws
    // IndexOutOfBoundsException.
    val file = files[index]
    // The normalized stem is both the visible title and the name handed to the delete callback.
    val name = RockboxLibraryMatcher.normalizeFileStem(file.name)
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The shown number is 1-based, so index 0 shows "1".
        Text("%d".format(index + 1), modifier = Modifier.size(22.dp), color = colors.textTertiary, style = AppTypography.Typography.labelSmall())
        // The title is only clickable when a selection callback is given.
        val titleBase = Modifier.weight(1f)
        val titleModifier = onIndexClick?.let { onSelect ->
            titleBase.onPress(remember(onSelect, index) { { invokeWithIndex(onSelect, index) } })
        } ?: titleBase
        // weight(1f) makes the title take the space left over, which pushes Delete to the row's
        // end, and long titles are cut to one line with an ellipsis.
        Text(name, modifier = titleModifier, color = colors.textPrimary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = AppTypography.Typography.bodyMedium())
        Text(
            text = "Delete",
            modifier = Modifier.clip(RoundedCornerShape(AppShapes.small))
                .onPress(remember(onDeleteClick, file, name) { { invokeWithFileAndName(onDeleteClick, file, name) } })
                .padding(horizontal = Dimens.Spacing.medium, vertical = 2.dp), color = colors.destructive, style = AppTypography.Typography.labelSmall()
        )
    }
}
