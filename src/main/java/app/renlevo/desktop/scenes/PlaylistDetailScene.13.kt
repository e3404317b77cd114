package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.SortOrder
import app.renlevo.desktop.DesktopColors

// This excerpt of PlaylistDetailScene covers the playlist action row and its menu,
// the cover, pin and download icons, and a few small helpers. Members used here
// that are declared in other parts:
// iconCapsuleButton(icon: ImageVector, label: String, tint: Color, enabled: Boolean, onClick: () -> Unit)
@Composable
private fun PlaylistSortChips(
    sort: SortOrder,
    onSortChange: (SortOrder) -> Unit,
) {
    // The current choice is passed as its label, the same function used to title every option.
    SortChips(
        sort = sort.label,
        options = SortOrder.entries,
        title = SortOrder::label,
        onSelect = onSortChange,
    )
}

/**
 * Each null callback drops its entry, so all nulls give an empty list. Send to RockBox and Delete
 * each add their own leading divider, so when both are present two dividers appear.
 */
private fun buildPlaylistActions(
    onPlayNext: (() -> Unit)?,
    onAddToQueue: (() -> Unit)?,
    onMixWithPlaylist: (() -> Unit)?,
    onSendToRockbox: (() -> Unit)?,
    onDeletePlaylist: (() -> Unit)?,
): List<MenuEntry> = buildList {
    onPlayNext?.let { action -> add(MenuEntry.MenuItem(
            label = "Play Playlist Next",
            onSelect = { runPlayNext(action) },
        ))
    }
    onAddToQueue?.let { action -> add(MenuEntry.MenuItem(
            label = "Add Playlist to Queue",
            onSelect = { runAddToQueue(action) },
        ))
    }
    onMixWithPlaylist?.let { action -> add(MenuEntry.MenuItem(
            label = "Mix with Playlist…",
            onSelect = { runMixWithPlaylist(action) },
        ))
    }
    onSendToRockbox?.let { action ->
        add(MenuEntry.MenuDivider)
        add(MenuEntry.MenuItem(
            label = "Send to RockBox",
            onSelect = { runSendToRockbox(action) },
        ))
    }
    onDeletePlaylist?.let { action ->
        add(MenuEntry.MenuDivider)
        add(MenuEntry.MenuItem(
            label = "Delete Playlist",
            onSelect = { runDeletePlaylist(action) },
        ))
    }
}

private fun runPlayNext(block: () -> Unit) = block()
private fun runAddToQueue(block: () -> Unit) = block()
private fun runMixWithPlaylist(block: () -> Unit) = block()
private fun runSendToRockbox(block: () -> Unit) = block()
private fun runDeletePlaylist(block: () -> Unit) = block()

@Composable
private fun MoreOptionsIcon(colors: DesktopColors) {
    // The 18dp icon sits centred in a 28dp box, leaving a 5dp margin on each side.
    Box(
        modifier = Modifier.size(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = "More options",
            modifier = Modifier.size(18.dp),
            tint = colors.textSecondary,
        )
    }
}

@Composable
private fun PlaylistCoverImage(
    playlist: Playlist,
    albumArtImage: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
) {
    albumArtImage(playlist.coverArtId, Modifier.fillMaxSize())
}

@Composable
private fun PinButton(isPinned: Boolean, colors: DesktopColors, onClick: () -> Unit) {
    iconCapsuleButton(
        icon = if (isPinned) Icons.Filled.PushPin else Icons.Outlined.OutlinedPushPin,
        label = if (isPinned) "Pinned" else "Pin",
        tint = if (isPinned) colors.resolvedAccentSolid else colors.textSecondary,
        enabled = true,
        onClick = onClick,
    )
}

/**
 * Pinning runs at once, but unpinning only raises the pending flag so it can be confirmed first.
 * With onPin null, an unpinned playlist stays unpinned.
 */
private fun handlePinToggle(
    currentlyPinned: Boolean,
    onPin: (() -> Unit)?,
    setPendingUnpin: (Boolean) -> Unit,
) {
    if (currentlyPinned) {
        setPendingUnpin(true)
    } else {
        onPin?.invoke()
    }
}

/**
 * The pending flag is cleared before onConfirm runs, and it is still cleared when onConfirm is
 * null.
 */
private fun dismissAndInvoke(onConfirm: (() -> Unit)?, setPendingUnpin: (Boolean) -> Unit) {
    setPendingUnpin(false)
    onConfirm?.invoke()
}

private fun dismissPendingUnpin(setPendingUnpin: (Boolean) -> Unit) {
    setPendingUnpin(false)
}

@Composable
private fun DownloadUnavailableIcon(colors: DesktopColors) {
    // Drawn at 40% opacity, disabled and given a no-op click, so it only signals the unreachable
    // download folder and never acts.
    Box(modifier = Modifier.alpha(0.4f), contentAlignment = Alignment.TopStart) {
        iconCapsuleButton(
            icon = Icons.Filled.ArrowCircleDown,
            label = "Downloaded to a folder that is not connected",
            tint = colors.resolvedAccentSolid,
            enabled = false,
            onClick = ::doNothing,
        )
    }
}

private fun doNothing() = Unit
