package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import app.renlevo.desktop.tileClickable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.SortOrder
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackSearch
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

private val CoverSize = 260.dp
private val RowHeight = 40.dp

@Composable
fun PlaylistDetailScene(
    playlist: Playlist?,
    tracks: List<Track>,
    isLoading: Boolean,
    loadError: String?,
    downloadedCount: Int = 0,
    onDownloadAll: (() -> Unit)? = null,
    onPlayAll: () -> Unit,
    onShuffleAll: () -> Unit,
    onTrackClick: (List<Track>, Int) -> Unit,
    onTrackPlayNext: ((List<Track>, Int) -> Unit)? = null,
    onRetry: () -> Unit,
    message: String? = null,
    onSetComment: ((String) -> Unit)? = null,
    onRename: ((String) -> Unit)? = null,
    onSaveDetails: ((String, String, Boolean) -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    offlineEnabled: Boolean = false,
    allowDelete: Boolean = false,
    onCopyLink: (() -> Unit)? = null,
    onEditCover: (() -> Unit)? = null,
    onStopSyncing: ((Boolean) -> Unit)? = null,
    playlistOnlyDownloads: Int = 0,
    onSync: (() -> Unit)? = null,
    onJumpTo: ((Int) -> Unit)? = null,
    onRemoveTracks: ((List<Int>) -> Unit)? = null,
    onMoveTrack: ((Int, Int) -> Unit)? = null,
    onPlayTrackNext: ((Track) -> Unit)? = null,
    onQueueTrack: ((Track) -> Unit)? = null,
    onOpenAlbum: ((Track) -> Unit)? = null,
    onOpenArtist: ((Track) -> Unit)? = null,
    onStartRadio: ((Track) -> Unit)? = null,
    onAddTrackToPlaylist: ((Track) -> Unit)? = null,
    onToggleFavorite: ((Track) -> Unit)? = null,
    onDownloadTrack: ((Track) -> Unit)? = null,
    pinnedIds: Set<String> = emptySet(),
    onPinAll: (() -> Unit)? = null,
    onUnpinAll: (() -> Unit)? = null,
    onRemoveDownload: ((Track) -> Unit)? = null,
    onShowTrackInfo: ((Track) -> Unit)? = null,
    onShareTrack: ((Track) -> Unit)? = null,
    onCopyTrackLink: ((Track) -> Unit)? = null,
    onShowInFolder: ((Track) -> Unit)? = null,
    onEditTrack: ((Track) -> Unit)? = null,
    onOpenGenre: ((String) -> Unit)? = null,
    onRemoveFromPlaylist: ((Track) -> Unit)? = null,
    favorites: FavoriteIds = FavoriteIds.Empty,
    onPlayNextAll: ((List<Track>) -> Unit)? = null,
    onQueueAll: ((List<Track>) -> Unit)? = null,
    onAddAllToPlaylist: ((List<Track>) -> Unit)? = null,
    onExport: (() -> Unit)? = null,
    sortOrder: SortOrder = SortOrder.DEFAULT,
    onSortChange: ((SortOrder) -> Unit)? = null,
    serverRatings: Map<String, Int> = emptyMap(),
    onRate: ((Track, Int) -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    coverArt: @Composable (String, Modifier) -> Unit = { _, _ -> },
    actions: TrackActions? = null,
    savedDefault: Boolean = false,
    separator: String = "/",
    showPath: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    var showRename by remember { mutableStateOf(false) }
    var editMode by remember { mutableStateOf(false) }
    var renameValue by remember { mutableStateOf("") }
    var commentValue by remember { mutableStateOf("") }
    var publicValue by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmStopSync by remember { mutableStateOf(false) }

    // The caller's sort order seeds a local copy, and the copy is reset whenever the caller passes
    // a different order. Until then, changes made here stay local.
    var sort by remember(sortOrder) { mutableStateOf(sortOrder) }
    // Each sorted entry keeps its position in the original tracks list. Selection, removal and
    // filtering all work on that original index, so the same number names the same track in any
    // sort order.
    val indexed = remember(tracks, sort) { sort.sortWithIndex(tracks) }
    val sortedTracks = remember(indexed) { indexed.map { it.value } }
    // The search text is cleared whenever a different playlist id is shown.
    var query by remember(playlist?.id) { mutableStateOf("") }
    val searching = TrackSearch.hasText(query)
    val visible = remember(indexed, query) { TrackSearch.filterTracks(query, indexed) }

    var selecting by remember { mutableStateOf(false) }
    // Selected values are indices into tracks, not positions in the sorted or filtered list.
    val selection = rememberSongListSelection<Int>()
    val selected = selection.selection.selected
    // A new track list invalidates the selected indices.
    LaunchedEffect(tracks) { selection.clear() }
    StandsTheBarDownWhileSelecting(selecting)

    // Edit mode and bulk removal depend on this. Both use original indices, which match row
    // positions only in the default order.
    val isDefault = sort == SortOrder.DEFAULT
    var draggingIndex by remember { mutableStateOf<Int?>(null) }
    var dragOffset by remember { mutableStateOf(0f) }
    var dragTarget by remember { mutableStateOf(0) }

    // Leave edit mode once the sort is no longer the default order.
    LaunchedEffect(isDefault) { if (!isDefault) editMode = false }
    // The state-backed fields are read when the lambda runs, so a save uses the current draft
    // values. Nothing happens without a playlist or a save callback.
    val commitEdits: () -> Unit = remember(playlist, onSaveDetails) {
        { if (playlist != null) onSaveDetails?.invoke(renameValue, commentValue, publicValue) }
    }
    // Save pending edits when the scene leaves composition while editing.
    DisposableEffect(Unit) { onDispose { if (editMode) commitEdits() } }

    Box(modifier.fillMaxSize().background(colors.background), contentAlignment = Alignment.TopStart) {
        when {
            // Loading takes precedence over an error. A null playlist with neither state shows the
            // unavailable message without a retry button.
            playlist == null && isLoading -> CenteredLoader()

            playlist == null && loadError != null -> StateMessage(Icons.Filled.PlaylistPlay, "Couldn't load this playlist", loadError, "Retry", onRetry)

            playlist == null -> StateMessage(Icons.Filled.PlaylistPlay, "Playlist unavailable", "This playlist is no longer on the server.", null) {}

            else -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val header: @Composable () -> Unit = {
                    Column {
                        Text(playlist.name, style = AppTypography.titleLarge, color = colors.textPrimary)
                        Text(playlistSummary(playlist), style = AppTypography.bodySmall, color = colors.textTertiary)
                        playlist.comment?.takeIf { it.isNotBlank() }?.let { Text(it, style = AppTypography.bodySmall, color = colors.textSecondary) }
                        Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small), modifier = Modifier.padding(vertical = Dimens.small)) {
                            primaryButton("Play", onPlayAll, enabled = tracks.isNotEmpty())
                            primaryButton("Shuffle", onShuffleAll, enabled = tracks.isNotEmpty(), primary = false)
                            if (actions != null || onRemoveTracks != null) primaryButton(if (selecting) "Done" else "Select", { selecting = !selecting; selection.clear() }, primary = false)
                            if (onRename != null) primaryButton("Rename", { showRename = true }, primary = false)
                            if (onDelete != null) primaryButton("Delete", { confirmDelete = true }, primary = false)
                            onDownloadAll?.let { primaryButton("Download", it, enabled = tracks.isNotEmpty(), primary = false) }
                            onCopyLink?.let { primaryButton("Copy Link", it, primary = false) }
                        }
                    }
                }
                // While selecting, the header stays pinned above the list with the selection bar.
                if (selecting) {
                    // The header gets the same side and top padding here that the list's content
                    // padding gives it when not selecting.
                    Box(Modifier.padding(start = Dimens.horizontalPadding, top = Dimens.topPadding, end = Dimens.horizontalPadding)) {
                        header()
                    }
                    if (selecting && actions != null) {
                        // Selected tracks are gathered in the current display order, not in the
                        // order they were picked.
                        val selectedTracks = indexed.filter { it.index in selected }.map { it.value }
                        MultiSelectActionBar(
                            selected.size,
                            tracks.size,
                            {
                                // Select-all looks only at the rows the search leaves visible. If
                                // all of those are already selected, the whole selection is
                                // cleared, including rows hidden by the search.
                                val visibleIndices = visible.map { it.index }
                                if (selected.containsAll(visibleIndices)) selection.clear() else selection.selectAll(visibleIndices.toSet())
                            },
                            { actions.play(selectedTracks); selection.clear(); selecting = false },
                            { actions.queue(selectedTracks); selection.clear(); selecting = false },
                            { actions.addToPlaylist(selectedTracks); selection.clear(); selecting = false },
                            { actions.download(selectedTracks) },
                            actions.sendToRockbox?.let { send -> { send(selectedTracks) } },
                            modifier = Modifier,
                            onRate = actions.rate?.let { rate -> { stars: Int -> rate(selectedTracks, stars) } },
                            onRemove = onRemoveTracks?.takeIf { isDefault }?.let { remove ->
                                { remove(selected.filter { it in tracks.indices }.sorted()); selection.clear(); selecting = false }
                            },
                        )
                    }
                }
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(
                        start = Dimens.horizontalPadding,
                        top = if (selecting) 0.dp else Dimens.topPadding,
                        end = Dimens.horizontalPadding,
                        bottom = selectionBarHeight(selecting),
                    ),
                ) {
                    if (!selecting) item { header() }
                    if (tracks.isEmpty()) item { Text("This playlist is empty. Add songs from their menus.", color = colors.textTertiary, style = AppTypography.bodyMedium) }
                    itemsIndexed(visible) { row, (index, track) ->
                        Row(
                            Modifier.fillMaxWidth().height(RowHeight)
                                .tileClickable { if (selecting) { if (index in selected) selection.selectAll(selected - index) else selection.selectAll(selected + index) } else onTrackClick(visible.map { it.value }, row) },
                            horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(if (selecting && index in selected) "✓" else "${index + 1}", color = colors.textTertiary, style = AppTypography.bodySmall)
                            Text(track.title, color = colors.textPrimary, style = AppTypography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            Text(track.artist.orEmpty(), color = colors.textSecondary, style = AppTypography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                            Text(formatDuration(track.duration), color = colors.textTertiary, style = AppTypography.bodySmall)
                            onRemoveTracks?.takeIf { isDefault && !selecting }?.let { remove -> Text("Remove", color = colors.textSecondary, style = AppTypography.bodySmall, modifier = Modifier.tileClickable { remove(listOf(index)) }) }
                        }
                    }
                }
            }
        }

        // ── Rename dialog ───────────────────────────────────────────────────
        if (showRename && playlist != null && onRename != null) {
            // The field starts with the current name. The dialog closes only after the rename
            // callback has been called.
            TextInputDialog(
                "Rename Playlist",
                "Rename",
                playlist.name,
                onConfirm = { onRename(it); showRename = false },
                onDismiss = { showRename = false },
            )
        }

        // ── Stop-syncing confirmation ───────────────────────────────────────
        if (confirmStopSync && onStopSyncing != null) {
            // Confirming deletes the playlist-only downloads with true, and the third button keeps
            // them with false. Dismissing only closes the dialog and calls nothing.
            ConfirmDialog(
                "Stop syncing this playlist?",
                "$playlistOnlyDownloads downloaded songs are here only because this playlist wants them. Anything you downloaded yourself stays.",
                "Delete them",
                { onStopSyncing(true); confirmStopSync = false },
                { confirmStopSync = false },
                "Keep the downloads",
                { onStopSyncing(false); confirmStopSync = false },
            )
        }

        // ── Delete-playlist confirmation ────────────────────────────────────
        if (confirmDelete && playlist != null && onDelete != null) {
            ConfirmDialog(
                "Delete \"${playlist.name}\"?",
                "This removes the playlist from the server for every client. The songs themselves stay in the library.",
                "Delete",
                { onDelete(); confirmDelete = false },
                { confirmDelete = false },
            )
        }
    }
}

/**
 * Capsule-shaped icon button. It reacts to clicks and uses [color] only when [active].
 */
@Composable
private fun IconCapsuleButton(
    icon             : ImageVector,
    contentDescription: String,
    color            : Color,
    active           : Boolean,
    onClick          : () -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    // Clip comes before background so the fill follows the capsule outline. The press handler is
    // added before padding, so the whole capsule, padding included, takes presses. When inactive
    // no handler is added, so presses do nothing.
    Box(modifier = Modifier
        .height(36.dp)
        .clip(RoundedCornerShape(AppShapes.Shapes.capsule))
        .background(colors.focused)
        .then(
            if (active) Modifier.onPress(onClick)
            else Modifier,
        )
        .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // An inactive icon always uses the tertiary text colour, whatever color is passed. The
        // background is the same in both states.
        Icon(
            imageVector        = icon,
            contentDescription = contentDescription,
            modifier           = Modifier.size(18.dp),
            tint               = if (active) color else colors.textTertiary,
        )
    }
}

/** Small text chip. */
@Composable
private fun Chip(text: String) {
    val colors = DesktopThemeColors.getColors()
    // Clipping before the background rounds the fill. The chip has no fixed size and wraps the
    // text plus its padding.
    Box(modifier = Modifier
        .clip(RoundedCornerShape(AppShapes.Shapes.chip))
        .background(colors.focused)
        .padding(horizontal = Dimens.Spacing.small, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text  = text,
            color = colors.textSecondary,
            style = AppTypography.Typography.label,
        )
    }
}

/** Centred loading spinner. */
@Composable
private fun CenteredLoader() {
    val colors = DesktopThemeColors.getColors()
    // Takes all the space the parent offers, so the 28.dp spinner sits in its centre.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color    = colors.resolvedAccentSolid,
        )
    }
}

// Two small private placeholder composables:
// one draws an icon centred inside a box, the other a centred icon, title, optional subtitle and optional action.
// Members used here, by signature:
//   DesktopThemeColors.getColors(): DesktopColors
//   DesktopColors.textPrimary: Color
//   DesktopColors.textSecondary: Color
//   DesktopColors.textTertiary: Color
//   Dimens.gap: Dp
//   Dimens.verticalPadding: Dp
//   AppTypography.body: TextStyle
//   AppTypography.caption: TextStyle
//   primaryButton(text: String, onClick: () -> Unit, enabled: Boolean)

@Composable
private fun ArtPlaceholder(icon: ImageVector, modifier: Modifier) {
    val colors = DesktopThemeColors.getColors()
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // The icon stays 40.dp whatever size the caller's modifier gives the box.
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = colors.textTertiary)
    }
}

/**
 * onAction is reachable only through the button, so it is never invoked when action is null.
 */
@Composable
private fun StateMessage(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    action: String?,
    onAction: () -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.verticalPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.gap),
    ) {
        // A null contentDescription marks the icon as decorative, so the title text carries the
        // message for accessibility services.
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = colors.textTertiary)
        Text(title, style = AppTypography.body, color = colors.textPrimary)
        // A null subtitle or action adds no child, and spacedBy only spaces children that exist,
        // so no empty gap is left.
        if (subtitle != null) {
            Text(subtitle, style = AppTypography.caption, color = colors.textSecondary)
        }
        if (action != null) {
            // The top padding adds to the column's spacedBy gap, so the button sits 2 × Dimens.gap
            // below the text above it, instead of a single gap.
            Box(Modifier.padding(top = Dimens.gap)) {
                primaryButton(action, onAction)
            }
        }
    }
}
