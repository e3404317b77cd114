/*
 * Builds pieces of the desktop downloads screen: a strip naming active downloads with an optional
 * pause/resume toggle, a generic segmented selector, a speed formatter, and the lazy-list rows for
 * downloaded tracks. populateDownloadGroups walks each section, gives each row a key through
 * itemKey, and wraps each DownloadRow in a capsule button whose menu comes from buildContextMenu.
 * buildContextMenu registers entries in a ContextMenuRegistry and returns what that registry
 * builds for the downloads-row menu type. Which optional callbacks are passed decides which menu
 * entries get registered. A few small extensions on Compose state, booleans and function types sit
 * alongside.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ContextMenuType
import app.renlevo.android.model.SongMenuAction
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress

// Strip listing the downloads in progress, with an optional pause/resume toggle.
@Composable
internal fun DownloadingNowStrip(
    speed: Long = 0L,
    items: List<String>,
    paused: Boolean = false,
    onTogglePause: (() -> Unit)? = null,
) {
    val c = DesktopThemeColors.current()
    Column(
        Modifier.fillMaxWidth().padding(start = Dimens.spacing.l, end = Dimens.spacing.l, bottom = Dimens.spacing.m),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Paused takes priority over speed, so a paused strip never shows a rate. For example,
            // speed 2_500_000 while not paused gives "Downloading now  2.5 MB/s", with two spaces
            // before the rate, and speed 0 gives the bare label.
            val sectionLabel = when {
                paused -> "Paused"
                speed > 0L -> "Downloading now  " + DownloadsSceneHelpers.formatSpeed(speed)
                else -> "Downloading now"
            }
            Text(sectionLabel, color = c.textSecondary, style = AppTypography.typography.sectionTitle(), modifier = Modifier.padding(bottom = Dimens.spacing.xs))
            // The toggle appears only when a handler is supplied; its text flips between Resume
            // and Pause from the same paused flag that drives the section label.
            if (onTogglePause != null) {
                // The weighted empty Box takes up the leftover width, pushing the toggle to the
                // right edge of the row.
                Box(Modifier.weight(1f))
                val toggleLabel = if (paused) "Resume" else "Pause"
                Text(
                    toggleLabel,
                    color = c.resolvedAccentSolid,
                    style = AppTypography.typography.action(),
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .onPress(onTogglePause)
                        .padding(horizontal = Dimens.spacing.m, vertical = 2.dp),
                )
            }
        }
        // Each string becomes one DownloadingRow under the header; an empty list leaves just the
        // header row.
        items.forEach { DownloadingRow(it) }
    }
}

internal object DownloadsSceneHelpers {
    /**
     * Marks an option as selected by equality with the selected value, so T needs a meaningful
     * equals. Tapping an option only calls onSelect and changes nothing here, so the caller must
     * hold the selection and pass the new value back for the highlight to move.
     */
    @Composable
    fun <T> SegmentedControl(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
        val t = DesktopThemeColors.colors
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(AppShapes.radiusLarge))
                .background(t.inputBackground)
                .border(1.dp, t.focused, RoundedCornerShape(AppShapes.radiusLarge))
                .padding(2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            options.forEach { option ->
                val isSelected = option == selected
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.radiusSmall))
                        .background(if (isSelected) t.accentSolid else Color.Transparent)
                        .onPress { onSelect(option) }
                        .padding(horizontal = Dimens.spacingSmall, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = label(option),
                        color = if (isSelected) t.onAccent else t.textSecondary,
                        style = AppTypography.labelSmall,
                    )
                }
            }
        }
    }

    /** Formats a transfer speed as B/s, KB/s or MB/s. Speed is in bytes per second. */
    fun formatSpeed(bytesPerSecond: Long): String = when {
        // Thresholds are decimal (1000, not 1024). For example, 1_536_000 gives "1.5 MB/s", 1_500
        // rounds to "2 KB/s" and 999 gives "999 B/s"; zero or negative values fall through to
        // plain B/s. format uses the default locale, so the decimal mark may be a comma.
        bytesPerSecond >= 1_000_000L -> "%.1f MB/s".format(bytesPerSecond / 1_000_000.0)
        bytesPerSecond >= 1_000L -> "%.0f KB/s".format(bytesPerSecond / 1_000.0)
        else -> "$bytesPerSecond B/s"
    }

    private fun LibraryFilter.nameOf(): String = name

    /**
     * Per-row key for the downloads list: playlist sections are keyed by index, other
     * sections by the item's id.
     */
    private fun itemKey(playlist: DownloadsSection, index: Int): Any =
        if (playlist.key.startsWith("playlist:")) {
            "${playlist.key}#$index"
        } else {
            "${playlist.key}-${playlist.items[index].itemId}"
        }

    private fun setAction(state: MutableState<() -> Unit>, action: () -> Unit) { state.value = action }
    private fun getAction(state: MutableState<() -> Unit>): () -> Unit = state.value
    private fun setLabel(state: MutableState<String>, value: String) { state.value = value }
    private fun getLabel(state: MutableState<String>): String = state.value

    // ── Downloads track context menu ──────────────────────────────────────────

    private fun invokePlay(action: (DownloadedItem) -> Unit, item: DownloadedItem) = action(item)
    private fun invokePlayNext(action: (DownloadedItem) -> Unit, item: DownloadedItem) = action(item)
    private fun invokeAddToQueue(action: (DownloadedItem) -> Unit, item: DownloadedItem) = action(item)
    private fun invokeShowAlbum(action: (DownloadedItem) -> Unit, item: DownloadedItem) = action(item)
    private fun invokeRemoveDownload(action: (DownloadedItem) -> Unit, item: DownloadedItem) = action(item)

    // No-op handler for the "Cancel" entry.
    private fun noOp() = Unit

    /**
     * Play and the Remove Download submenu are always registered. Play Next and Add to Queue
     * appear only when their callbacks are non-null, and Show Album also needs the item to have an
     * albumId. Every onClick captures this row's item, so each menu acts on the track it was built
     * for.
     */
    private fun buildContextMenu(
        item: DownloadedItem,
        onPlay: (DownloadedItem) -> Unit,
        onPlayNext: ((DownloadedItem) -> Unit)?,
        onAddToQueue: ((DownloadedItem) -> Unit)?,
        onShowAlbum: ((DownloadedItem) -> Unit)?,
        onRemoveDownload: (DownloadedItem) -> Unit,
    ): List<MenuEntry> {
        // A fresh registry per call keeps entries from one row out of another row's menu.
        val registry = ContextMenuRegistry()

        registry.addItem(SongMenuAction.PLAY, MenuEntry.Item("Play", onClick = { invokePlay(onPlay, item) }))

        if (onPlayNext != null) {
            registry.addItem(
                SongMenuAction.PLAY_NEXT,
                MenuEntry.Item("Play Next", onClick = { invokePlayNext(onPlayNext, item) }),
            )
        }
        if (onAddToQueue != null) {
            registry.addItem(
                SongMenuAction.ADD_TO_QUEUE,
                MenuEntry.Item("Add to Queue", onClick = { invokeAddToQueue(onAddToQueue, item) }),
            )
        }

        // For example, a track with a null albumId gets no Show Album entry even when onShowAlbum
        // is supplied.
        if (onShowAlbum != null && item.albumId != null) {
            registry.addItem(
                SongMenuAction.SHOW_ALBUM,
                MenuEntry.Item("Show Album", onClick = { invokeShowAlbum(onShowAlbum, item) }),
            )
        }

        // The download-management submenu (nested under DOWNLOAD).
        registry.addItem(
            SongMenuAction.DOWNLOAD,
            MenuEntry.Submenu(
                "Remove Download",
                listOf(
                    MenuEntry.Item("Remove Download", onClick = { invokeRemoveDownload(onRemoveDownload, item) }),
                    MenuEntry.Item("Cancel", onClick = { noOp() }),
                ),
            ),
        )

        return registry.buildItems(ContextMenuType.DESKTOP_DOWNLOADS_ROW)
    }



    // Adds one lazy item per download of each group; each row sits inside a capsule button.
    fun LazyListScope.populateDownloadGroups(
        groups: List<DownloadsSection>,
        onPlay: (DownloadedItem) -> Unit,
        onPlayNext: ((DownloadedItem) -> Unit)?,
        onAddToQueue: ((DownloadedItem) -> Unit)?,
        onShowAlbum: ((DownloadedItem) -> Unit)?,
        onRemoveDownload: (DownloadedItem) -> Unit,
    ) {
        // Each group adds its own items() block, but the keys must be unique across the whole lazy
        // list, as Compose requires. itemKey ensures this by prefixing the section key:
        // "playlist:7" at index 2 gives "playlist:7#2", while a section keyed "recent" with itemId
        // 42 gives "recent-42".
        for (group in groups) {
            items(
                count = group.items.size,
                key = { index -> itemKey(group, index) },
            ) { index ->
                val track = group.items[index]
                // The menu entries are passed as a lambda, so they are rebuilt from the current
                // track and callbacks each time it is called rather than stored with the row.
                RenleVoMenu.CapsuleButton(
                    items = {
                        buildContextMenu(track, onPlay, onPlayNext, onAddToQueue, onShowAlbum, onRemoveDownload)
                    },
                ) {
                    // A plain tap on the row plays the track directly; the other actions are
                    // reached only through the capsule's menu.
                    DownloadRow(track) { onPlay(track) }
                }
            }
        }
    }
}

/**
 * Clears the state before running the action, so an action that stores a new handler into this
 * same state keeps it instead of having it wiped afterwards.
 */
internal fun MutableState<(() -> Unit)?>.dismissAndInvoke(action: () -> Unit) {
    this.value = null
    action()
}

internal fun MutableState<(() -> Unit)?>.resetState() { value = null }

/**
 * Runs the action when the receiver is false; when it is true, nothing happens.
 */
internal fun Boolean.runIfFalse(action: () -> Unit) {
    if (!this) action()
}

/**
 * Draws the icon at 14dp, tinted with the receiver palette's textSecondary so it matches the
 * secondary text beside it.
 */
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

/**
 * Calls the receiver with the given value, null included, and passes it through unchanged.
 */
internal fun ((Any?) -> Unit).invokeWith(value: Any?) {
    invoke(value)
}
