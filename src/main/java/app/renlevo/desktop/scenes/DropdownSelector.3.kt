package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopColors

object DropdownSelector {

    // Adds one lazy item per download of each group; each row sits inside a capsule button.
    private fun LazyListScope.populateDownloadGroups(
        groups: List<DownloadsSection>,
        onPlay: (DownloadedItem) -> Unit,
        onPlayNext: (DownloadedItem) -> Unit,
        onAddToQueue: (DownloadedItem) -> Unit,
        onRemoveDownload: (DownloadedItem) -> Unit,
        onCancel: (DownloadedItem) -> Unit,
    ) {
        for (group in groups) {
            // Compose rejects duplicate keys anywhere in one lazy list, so keys must stay distinct
            // across groups, not just within one; itemKey receives the group as well as the index.
            items(
                count = group.items.size,
                key = { index -> itemKey(group, index) },
            ) { index ->
                val track = group.items[index]
                RenleVoMenu.CapsuleButton(
                    onClick = {
                        buildContextMenu(onPlayNext, onAddToQueue, onRemoveDownload, track, onPlay, onCancel)
                    },
                ) {
                    // Clicking the row plays the track, while the surrounding capsule's click goes
                    // to buildContextMenu.
                    DownloadRow(track) { onPlay(track) }
                }
            }
        }
    }

}

internal fun MutableState<(() -> Unit)?>.dismissAndInvoke(action: () -> Unit) {
    // Cleared before the action runs, so an action that stores a new callback in this state keeps
    // it rather than having it wiped afterwards.
    this.value = null
    action()
}

internal fun MutableState<(() -> Unit)?>.resetState() { value = null }

internal fun Boolean.runIfFalse(action: () -> Unit) {
    if (!this) action()
}

@Composable
internal fun DesktopColors.NoLongerOnServerIcon() {
    Icon(
        imageVector = Icons.Outlined.CloudOff,
        contentDescription = "No longer on the server",
        modifier = Modifier.size(14.dp),
        tint = textSecondary,
    )
}

internal fun State<Float>.readFloatState(): Float = this.value

internal fun ((Any?) -> Unit).invokeWith(value: Any?) {
    invoke(value)
}
