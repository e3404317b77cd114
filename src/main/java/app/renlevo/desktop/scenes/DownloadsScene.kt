/*
 * Renders the downloads screen: a search field and grouping control, strips for the active and
 * queued transfers, then either a status message or one view of the downloaded tracks.
 * DownloadsScene filters its items by the local search text and groups the result with
 * LibraryGrouper according to the caller's LibraryFilter. A `when` ordered by priority then picks
 * exactly one body. Removals started from the artist, album and playlist grids are parked in local
 * state and run only after the confirmation dialog drawn on top is accepted. The remaining
 * composables build the rows, strips and centred messages that the scene and other internal
 * callers draw.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.LocalHiddenFromCursor
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.TextStyles
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockboxDragSource
import app.renlevo.desktop.songTitle

/**
 * The caller owns `libraryFilter`, the loading and error flags and the download queues, and learns
 * of changes only through the callbacks; the search text and the pending removal live here.
 * Nullable callbacks are passed through as they are, so the grids and rows receive null where no
 * action was supplied.
 */
@Composable
fun DownloadsScene(
    listState: LazyListState = rememberLazyListState(),
    items: List<DownloadedItem>,
    libraryFilter: LibraryFilter,
    onFilterSelected: (LibraryFilter) -> Unit,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onPlay: (DownloadedItem) -> Unit,
    onRemoveDownload: (DownloadedItem) -> Unit,
    modifier: Modifier = Modifier,
    onPlayNext: ((DownloadedItem) -> Unit)? = null,
    onAddToQueue: ((DownloadedItem) -> Unit)? = null,
    onShowAlbum: ((DownloadedItem) -> Unit)? = null,
    onOpenCollection: ((DownloadsSection) -> Unit)? = null,
    unavailableReason: String? = null,
    queuedNames: List<String> = emptyList(),
    upNext: List<String> = emptyList(),
    downloadingNow: Boolean = false,
    onCancelDownload: (() -> Unit)? = null,
    currentSpeed: Long = 0L,
    playlistsByName: Map<String, List<String>> = emptyMap(),
    artwork: @Composable (String?, Modifier) -> Unit = { _, _ -> },
    onPlayAll: ((List<DownloadedItem>) -> Unit)? = null,
    onPlayAllNext: ((List<DownloadedItem>) -> Unit)? = null,
    onAddAllToQueue: ((List<DownloadedItem>) -> Unit)? = null,
    onPlayPlaylist: ((String, List<DownloadedItem>) -> Unit)? = null,
    onOpenArtist: ((String) -> Unit)? = null,
) {
    val pal = DesktopThemeColors.colors
    // Removal requested from a grid; it only runs once the dialog below is confirmed.
    var pendingRemoveDownload by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Remembered once, so every recomposition hands the grids the same lambda. It only stores the
    // action; a second request before the dialog is answered replaces the first, which is then
    // dropped.
    val requestRemove = remember { { action: () -> Unit -> pendingRemoveDownload = action } }
    // Kept with `remember`, so the query survives recomposition but is cleared when the scene
    // leaves composition.
    var searchQuery by remember { mutableStateOf("") }
    // Recomputed only when the items or the query change. A blank or whitespace-only query returns
    // `items` itself; otherwise an item stays when containsAnyIgnoreCase accepts the query against
    // its title, artist or album.
    val filteredItems = remember(items, searchQuery) {
        if (searchQuery.isBlank()) items
        else items.filter { item ->
            containsAnyIgnoreCase(searchQuery, item.title, item.artist, item.album)
        }
    }
    // Grouping runs on the filtered list, so a search narrows every grouped view alike. The groups
    // are also rebuilt when the filter or the playlist map changes, even while a message is
    // showing instead of a view.
    val groups = remember(filteredItems, libraryFilter, playlistsByName) {
        LibraryGrouper.groupTracks(filteredItems, libraryFilter, playlistsByName)
    }
    // The outer Box lets the confirmation dialog below draw over the whole column.
    Box(
        modifier
            .fillMaxSize()
            .background(pal.canvas),
    ) {
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier.padding(
                    start = Spacing.large,
                    top = Spacing.large,
                    end = Spacing.large,
                    bottom = Spacing.small,
                ),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            ) {
                // Search and grouping are only offered when there is a list to work on.
                if (unavailableReason == null && !loading && error == null && items.isNotEmpty()) {
                    // The header condition checks `items`, not `filteredItems`. A search that
                    // matches nothing therefore keeps the field on screen, and the user can edit
                    // the query that produced "No matches".
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each keystroke updates `searchQuery`, which reruns the filter and
                        // grouping above.
                        FilterField(
                            searchQuery,
                            { searchQuery = it },
                            "Search downloads",
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Group",
                            color = pal.secondaryText,
                            style = TextStyles.label,
                        )
                        Spacer(Modifier.size(Spacing.medium))
                        // Offers every LibraryFilter entry, labelled by its title. A choice is
                        // only reported upward; the highlight moves when the caller passes a new
                        // `libraryFilter` back in.
                        SegmentedControl(
                            LibraryFilter.entries,
                            libraryFilter,
                            { filter -> filter.title },
                            onFilterSelected,
                        )
                    }
                }
            }
            // The strip appears when names are queued or a transfer is running. It can therefore
            // show with `downloadingNow` false, as long as the queue is non-empty.
            if (queuedNames.isNotEmpty() || downloadingNow) {
                DownloadingNowStrip(
                    currentSpeed,
                    queuedNames,
                    downloadingNow,
                    onCancelDownload,
                )
            }
            // Up next is drawn independently of the strip above and of the body below.
            if (upNext.isNotEmpty()) {
                UpNextStrip(upNext)
            }
            when {
                // The branches are tried in order, so earlier states hide later ones. With
                // `loading` true and `error` set, the loading message wins. With no items and a
                // non-empty query, "No downloads yet" shows rather than "No matches".
                unavailableReason != null -> DownloadsMessage(
                    "Downloads are not available yet",
                    unavailableReason,
                )
                loading -> DownloadsMessage(
                    "Loading downloads...",
                    null,
                )
                // The error branch is the only one that supplies both an action label and a
                // callback, so it is the only message with a button.
                error != null -> DownloadsMessage(
                    "Could not read your downloads",
                    error,
                    "Retry",
                    onRetry,
                )
                items.isEmpty() -> DownloadsMessage(
                    "No downloads yet",
                    "Mark tracks, albums, or playlists for offline in their detail pages.",
                )
                filteredItems.isEmpty() -> DownloadsMessage(
                    "No matches",
                    "Nothing you have downloaded matches \"$searchQuery\".",
                )
                // The three grids receive `requestRemove` instead of `onRemoveDownload`, so a
                // removal from a grid waits for the dialog. The artist and album grids also take
                // `onAddAllToQueue`, and only the album grid gets `onOpenArtist`.
                libraryFilter == LibraryFilter.BY_ARTIST -> DownloadedArtistGrid(
                    groups,
                    artwork,
                    onOpenCollection,
                    onPlayAll,
                    onPlayAllNext,
                    onAddAllToQueue,
                    requestRemove,
                )
                libraryFilter == LibraryFilter.BY_ALBUM -> DownloadedAlbumGrid(
                    groups,
                    artwork,
                    onOpenCollection,
                    onPlayAll,
                    onPlayAllNext,
                    onAddAllToQueue,
                    requestRemove,
                    onOpenArtist,
                )
                // The playlist grid also receives the raw `playlistsByName` map and
                // `onPlayPlaylist`, but not `onAddAllToQueue`.
                libraryFilter == LibraryFilter.BY_PLAYLIST -> DownloadedPlaylistGrid(
                    groups,
                    playlistsByName,
                    artwork,
                    onOpenCollection,
                    onPlayAll,
                    onPlayAllNext,
                    onPlayPlaylist,
                    requestRemove,
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = Spacing.large,
                        end = Spacing.large,
                        bottom = Spacing.huge,
                    ),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // This branch covers any filter value not handled above. `with` brings
                    // DownloadsSceneHelpers into scope so `populateDownloadGroups` can add items
                    // inside the LazyColumn builder. Here `onRemoveDownload` is passed straight
                    // through, without the confirmation dialog.
                    with(DownloadsSceneHelpers) { populateDownloadGroups(
                        groups,
                        onPlay,
                        onPlayNext,
                        onAddToQueue,
                        onShowAlbum,
                        onRemoveDownload,
                    ) }
                }
            }
        }

        // The dialog exists only while a removal is pending; its text warns that tracks still used
        // by other downloads stay on the device.
        pendingRemoveDownload?.let { action ->
            ConfirmDialog(
                "Remove this download?",
                "Tracks that other downloaded albums or playlists still use stay on this device. Your library on the server is untouched.",
                "Remove Download",
                {
                    // The pending state is cleared before the action runs, so the dialog closes
                    // whatever the action does. Cancelling only clears the state and drops the
                    // action.
                    pendingRemoveDownload = null
                    action()
                },
                { pendingRemoveDownload = null },
            )
        }
    }
}

/**
 * Draws one downloaded track in a single line: a status glyph, the title and artist, and the album
 * at the trailing edge. Rows whose id is in LocalHiddenFromCursor are drawn at 40% alpha and
 * ignore presses.
 */
@Composable
internal fun DownloadRow(item: DownloadedItem, onClick: () -> Unit) {
    val colors = DesktopTheme.colors
    // Rows whose id is in this set are dimmed and ignore clicks.
    val hidden = LocalHiddenFromCursor.current.contains(item.itemId)
    // Padding comes after the drag and press modifiers, so the padded area also starts drags and
    // receives presses. Clipping comes before them, so their bounds follow the rounded card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (hidden) 0.4f else 1f)
            .clip(RoundedCornerShape(AppShapes.cardRadius))
            // The row is a drag source keyed with the nb.track: prefix.
            .rockboxDragSource("nb.track:", item.itemId, item.title, item.artist, item.coverArtId)
            .onPress { if (!hidden) onClick() }
            .padding(horizontal = Dimens.screenPadding, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Leading slot: a fixed 20dp box holding either a download glyph or, when the
        // track no longer exists on the server, a warning with a tooltip.
        Box(Modifier.width(20.dp), contentAlignment = Alignment.Center) {
            // The leading box is always 20dp wide, so titles line up whichever glyph is shown.
            if (item.missingOnServer) {
                Tooltip("No longer on the server") { colors.NoLongerOnServerIcon() }
            } else {
                Icon(Icons.Filled.ArrowCircleDown, null, Modifier.size(14.dp), tint = colors.accentSolid)
            }
        }
        // Weight 1 gives the title column all the width the fixed leading box and the capped album
        // text leave over.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // Title as an annotated string built by the shared songTitle() helper.
            Text(
                text = songTitle(item.title, colors.textPrimary, AppTypography.body.fontSize),
                color = colors.textPrimary,
                maxLines = 1,
                style = AppTypography.body
            )
            // Artist subtitle under the title (album shows on the trailing column).
            item.artist?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = colors.textSecondary, maxLines = 1, style = AppTypography.caption)
            }
        }
        // A null or blank album draws nothing, and the title column takes the freed width.
        // Otherwise the album is at most 160dp wide and kept to one line.
        item.album?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = colors.textTertiary, maxLines = 1,
                style = AppTypography.caption,
                modifier = Modifier.widthIn(max = 160.dp))
        }
    }
}

// Shows at most 20 queued entries, followed by a count of the remaining ones.
@Composable
private fun UpNextStrip(list: List<String>) {
    // Above 20 entries, the list is cut and the rest only counted.
    val colors = DesktopThemeColors.getColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = Dimens.Spacing.horizontal,
                end = Dimens.Spacing.horizontal,
                bottom = Dimens.Spacing.small
            ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Up next",
            style = AppTypography.Typography.heading,
            color = colors.textSecondary,
            modifier = Modifier.padding(bottom = Dimens.Spacing.medium)
        )
        // `take(20)` returns the whole list when it has 20 entries or fewer.
        list.take(20).forEach { QueuedRow(it) }
        // This is zero or negative for up to 20 entries, and only a positive value adds the
        // footer. For example, 23 names give 20 rows and "and 3 more", and 21 names give "and 1
        // more".
        val more = list.size - 20
        if (more > 0) {
            Text(
                text = if (more == 1) "and 1 more" else "and $more more",
                style = AppTypography.Typography.caption,
                color = colors.textTertiary,
                modifier = Modifier.padding(horizontal = Dimens.Spacing.small, vertical = 2.dp)
            )
        }
    }
}

/**
 * Draws one queued name after a clock icon. The name takes the remaining width and is cut with an
 * ellipsis at one line.
 */
@Composable
private fun QueuedRow(s: String) {
    val colors = DesktopThemeColors.getColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.Spacing.small, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.small)
    ) {
        Icon(
            imageVector = Icons.Filled.Schedule,
            contentDescription = null,
            tint = colors.textTertiary,
            modifier = Modifier.size(16.dp)
        )
        Text(
            text = s,
            style = AppTypography.Typography.body,
            color = colors.textSecondary,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * An indeterminate transfer strip: a slim rail with a tracer segment
 * sweeping across it, restarting from the left on every cycle.
 */
@Composable
private fun IndeterminateTransferLine() {
    val colors = DesktopThemeColors.colors
    val transition = rememberInfiniteTransition()
    // LinearEasing gives a constant sweep speed. RepeatMode.Restart jumps back to -1.4 each
    // 1.1-second cycle instead of reversing.
    val sweepState = transition.animateFloat(
        initialValue = -1.4f,
        targetValue = 1.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
    )
    // The rail is 3dp tall and clipped, so the part of the tracer past either edge is hidden.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(3.dp)
            .clip(RoundedCornerShape(AppShapes.Shapes.corner()))
            .background(colors.focused),
    ) {
        // With BiasAlignment, the tracer's left edge sits at (1 + bias) × 0.35 × the rail width.
        // At -1.4 that is -0.14W, so 0.16W of the 0.30W tracer is already visible. At 1.4 it is
        // 0.84W, leaving 0.16W inside before the restart.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.30f)
                .fillMaxHeight()
                .align(BiasAlignment(sweepState.value, 0f))
                .clip(RoundedCornerShape(AppShapes.Shapes.corner()))
                .background(colors.accentSolid),
        )
    }
}

/**
 * A row for an in-flight download: the download icon, the title on a single
 * line, and the indeterminate transfer strip directly beneath it.
 */
@Composable
internal fun DownloadingRow(title: String) {
    // Takes only a title, so no byte count or percentage is shown; the moving tracer is the only
    // sign of progress.
    val colors = DesktopThemeColors.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = Dimens.Spacing.medium(),
                vertical = 6.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.ArrowCircleDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.resolvedAccentSolid,
        )
        // Weight 1 lets the title and rail use all the width after the 16dp icon, so the rail
        // spans the same width as the text column.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.xs05()),
        ) {
            Text(
                text = title,
                style = AppTypography.Typography.body(),
                color = colors.textPrimary,
                maxLines = 1,
            )
            // A tracer segment sweeping along a slim rail beneath the title.
            IndeterminateTransferLine()
        }
    }
}

/*
 * The centred downloads message, with an icon, a primary line, an optional
 * secondary line and an optional action.
 */
@Composable
private fun DownloadsMessage(
    message: String,
    subtitle: String?,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val colors = DesktopThemeColors.colors
    // Filling the remaining space centres the message in whatever area is left below the header
    // and any strips.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Width is capped at 400dp, so long subtitles wrap into a column instead of spanning a
        // wide window.
        Column(
            Modifier.widthIn(max = 400.dp).padding(Dimens.Spacing.space5),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.space4),
        ) {
            Icon(
                Icons.Filled.ArrowCircleDown, contentDescription = null,
                modifier = Modifier.size(40.dp), tint = colors.textTertiary,
            )
            Text(
                text = message, color = colors.textPrimary,
                style = AppTypography.body, textAlign = TextAlign.Center,
            )
            // A null subtitle, as in the loading case, leaves just the icon and the primary line.
            subtitle?.let {
                Text(
                    text = it, color = colors.textSecondary,
                    style = AppTypography.caption, textAlign = TextAlign.Center,
                )
            }
            // The button needs both a label and a callback; either one alone draws nothing.
            if (actionLabel != null && onAction != null) {
                Spacer(Modifier.size(Dimens.Spacing.space2))
                // The press handler sits before the padding, so the padded area around the label
                // also triggers the action.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(AppShapes.radius4))
                        .background(colors.accentSolid)
                        .onPress(onAction)
                        .padding(horizontal = Dimens.Spacing.space5, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = actionLabel, color = colors.onAccent,
                        style = AppTypography.small,
                    )
                }
            }
        }
    }
}
