/*
 * Draws a playlist's page on desktop with Compose: a spinner, a retry message or an unavailable
 * message while no playlist is at hand, otherwise one lazy list of header, sort chips, filter
 * field and track rows, with rename, stop-syncing, unpin and delete confirmation dialogs above it.
 * PlaylistDetailScene owns the view state and sorts and filters the tracks into indexed lists. It
 * hands MutableState handles down, so PlaylistBody and Header edit the same name, comment and
 * public fields that submitMix later saves. Row looks travel through composition locals
 * (localRowLook, localIsPlaying, localSelectedTrackIds, localDownloadedTrackIds) from the scene
 * into renderTrackItems, renderTrackItem and TrackRow rather than as parameters. Rows are
 * identified by their position in the sorted, filtered list, which is what the selection holds;
 * the playlist index kept by each indexed entry reaches only the removal callbacks.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.foundation.background
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyListScope
import app.renlevo.desktop.tileClickable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import app.renlevo.desktop.rockboxDragSource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.graphics.GraphicsLayerScope
import app.renlevo.android.api.MediaKind
import app.renlevo.android.model.MenuAction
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
import androidx.compose.runtime.rememberUpdatedState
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
import androidx.compose.material.icons.filled.ArrowBack
import app.renlevo.desktop.Tooltip
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin
import androidx.compose.ui.draw.alpha
import app.renlevo.desktop.DesktopColors
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.ui.unit.Dp
import app.renlevo.android.model.CommentText
import app.renlevo.android.model.EmojiStripper
import app.renlevo.android.model.NoteRecordParser
import app.renlevo.desktop.ProvideFittedArtworkSlot
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.rememberFittedArtworkSlot
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import app.renlevo.desktop.withContentDescription
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import app.renlevo.android.model.ScheduleHelper
import java.time.LocalDate
import androidx.compose.material.icons.filled.CloudDownload
import app.renlevo.android.model.PathGrouper
import app.renlevo.android.model.StyleTagParser
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.runtime.State
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import app.renlevo.android.model.AccessoryKind
import app.renlevo.android.model.QualityLabelFactory
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.SourceRules
import app.renlevo.android.model.TrackRowAccessories
import app.renlevo.desktop.CreditLineLinks
import app.renlevo.desktop.clickWithKeys
import app.renlevo.desktop.consumePrimaryClicks
import app.renlevo.desktop.localPlaybackAvailability
import app.renlevo.desktop.localSelectedTrackIds
import app.renlevo.desktop.localDownloadedTrackIds
import app.renlevo.desktop.songTitle
import app.renlevo.desktop.tapGestures

private val CoverSize = 260.dp

/** Whether the playlist's rows show a track-number column instead of covers ([SourceRules.isPlaylistOnly]). */
internal val localIsAds = staticCompositionLocalOf { false }

/** Whether the player plays (the active row's equalizer moves) or is paused. */
internal val localIsPlaying = staticCompositionLocalOf { false }
private val RowHeight = 40.dp

/**
 * The when below checks loading before the error, so a load error is shown only once isLoading is
 * false while the playlist is still null, and any non-null playlist goes straight to the page even
 * while loading. Sorting here is view-only: sort starts from sortOrder, is rebuilt when the caller
 * passes a different order, and every change made on the page is reported through onSortChange.
 */
@Composable
fun PlaylistDetailScene(
    playlist: Playlist?,
    tracks: List<Track>,
    isLoading: Boolean,
    loadError: String?,
    downloadedCount: Int = 0,
    onDownloadAll: (() -> Unit)? = null,
    onRemoveDownloads: (() -> Unit)? = null,
    isPinned: Boolean = false,
    onPin: (() -> Unit)? = null,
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
    onMixWithPlaylist: ((List<Track>) -> Unit)? = null,
    onAddAllToPlaylist: ((List<Track>) -> Unit)? = null,
    onExport: (() -> Unit)? = null,
    sortOrder: SortOrder = SortOrder.DEFAULT,
    onSortChange: ((SortOrder) -> Unit)? = null,
    serverRatings: Map<String, Int> = emptyMap(),
    onRate: ((Track, Int) -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    coverArt: @Composable (String, Modifier) -> Unit = { _, _ -> },
    currentTrackId: String? = null,
    isPlaying: Boolean = false,
    actions: TrackActions? = null,
    savedDefault: Boolean = false,
    separator: String = "/",
    showPath: Boolean = true,
    unreadTracksCount: Int = 0,
    isRefreshing: Boolean = false,
    refreshError: String? = null,
    onRefresh: () -> Unit = onRetry,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Opens the rename dialog; only the Rename button sets it, and both dialog handlers clear it.
    var showRename by remember { mutableStateOf(false) }
    // Edit mode is held as a state object so the same flag reaches Header through PlaylistBody and
    // the rows through localRowLook, where it gates each row's remove icon.
    val editState = remember { mutableStateOf(false) }
    var editMode by editState
    // The three edit fields are state objects for the same reason: Header writes into them while
    // typing, and submitMix and commitEdits read them back.
    val renameState = remember { mutableStateOf("") }
    var renameValue by renameState
    val commentState = remember { mutableStateOf("") }
    var commentValue by commentState
    val publicState = remember { mutableStateOf(false) }
    var publicValue by publicState
    // Each of these three flags only shows its confirmation dialog below; no action runs until a
    // dialog button is pressed.
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmStopSync by remember { mutableStateOf(false) }
    var pendingUnpin by remember { mutableStateOf(false) }

    // Keyed on sortOrder, so a new order from the caller replaces any order picked on this page.
    var sort by remember(sortOrder) { mutableStateOf(sortOrder) }
    // sortWithIndex keeps each track paired with an index; that index, not the row position, is
    // what the removal callbacks receive, so removal still addresses the right song while the list
    // is filtered.
    val indexed = remember(tracks, sort) { sort.sortWithIndex(tracks) }
    val sortedTracks = remember(indexed) { indexed.map { it.value } }
    // Keyed on the playlist id, so opening another playlist starts with an empty filter.
    val queryState = remember(playlist?.id) { mutableStateOf("") }
    var query by queryState
    val refreshing = remember { mutableStateOf(false) }
    // True while the query has text; it blocks drag reordering and, when nothing matches, brings
    // up the no-match note.
    val searching = TrackSearch.hasText(query)
    // Filtering runs over the indexed list, so each visible entry still carries its playlist
    // index; every row position below is a position in visible.
    val visible = remember(indexed, query) { TrackSearch.filterTracks(query, indexed) }

    val selectingState = remember { mutableStateOf(false) }
    var selecting by selectingState
    // Selected values are the rows' positions in the sorted and filtered list, as the rows tick them.
    val selection = rememberSongListSelection<Int>()
    val selected = selection.selection.selected
    // A new track list, sort or filter invalidates the selected positions.
    LaunchedEffect(visible) { selection.clear() }
    // Plain tracks in visible order; row positions index into this list, and the row play action
    // receives it together with the clicked position.
    val visibleTracks = remember(visible) { visible.map { it.value } }
    // Picks tracks by row position: with visible rows A, B, C, D and selected {0, 2},
    // selectedTracks is [A, C].
    val selectedTracks = visibleTracks.filterIndexed { row, _ -> row in selected }
    StandsTheBarDownWhileSelecting(selecting)

    // Edit, single and multi-row removal and drag reordering are all gated on this flag below.
    val isDefault = sort == SortOrder.DEFAULT
    // Drag state shared by every row: the dragged row's position, its vertical offset applied as
    // translationY, and the height reported by row 0 (see recordContainerSize).
    val draggingIndex = remember { mutableStateOf<Int?>(null) }
    val dragOffset = remember { mutableStateOf(0f) }
    val rowHeight = remember { mutableStateOf(0) }
    var dragTarget by remember { mutableStateOf(0) }

    // Leave edit mode once the sort is no longer the default order.
    LaunchedEffect(isDefault) { if (!isDefault) editMode = false }
    // Saves the raw field values with no trimming and no check for changes, unlike submitMix; the
    // dispose effect below is its only caller here.
    val commitEdits: () -> Unit = remember(playlist, onSaveDetails) {
        { if (playlist != null) onSaveDetails?.invoke(renameValue, commentValue, publicValue) }
    }
    // Save pending edits when the scene leaves composition while editing, with the latest save.
    val latestCommitEdits by rememberUpdatedState(commitEdits)
    // Keyed on Unit, so the effect is set up once; reading latestCommitEdits at dispose time gives
    // the lambda built for the latest playlist and save callback rather than the first one.
    DisposableEffect(Unit) { onDispose { if (editMode) latestCommitEdits() } }

    Box(modifier.fillMaxSize().background(colors.background), contentAlignment = Alignment.TopStart) {
        when {
            // isLoading is checked before loadError, so a null playlist that is still loading
            // keeps the spinner even when an error is also present.
            playlist == null && isLoading -> CenteredLoader()

            playlist == null && loadError != null -> StateMessage(Icons.Filled.PlaylistPlay, "Couldn't load this playlist", loadError, "Retry", onRetry)

            // No action label, so StateMessage draws no button and the empty handler is never
            // called.
            playlist == null -> StateMessage(Icons.Filled.PlaylistPlay, "Playlist unavailable", "This playlist is no longer on the server.", null) {}

            else -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Built as a lambda so it can be drawn either pinned above the list while
                // selecting or as the list's first item otherwise; the two call sites test
                // selecting in opposite ways, so only one draws it in a given composition.
                val header: @Composable () -> Unit = {
                    Column {
                        // The four queue actions are dropped when tracks is empty, so an empty
                        // playlist's overflow menu holds at most Delete. onActionClick is dropped
                        // whenever a non-default sort is active, which hides the Edit link.
                        PlaylistActionRow(
                            onBack = onClose,
                            // A mirrored playlist is handed Stop syncing, which asks first; one that is not, Sync.
                            isOfflineMirror = onStopSyncing != null,
                            onOfflineToggle = onStopSyncing?.let { { confirmStopSync = true } } ?: onSync,
                            sortOrder = sort,
                            onSortChanged = { sort = it; onSortChange?.invoke(it) },
                            selectToggled = selecting.takeIf { actions != null || onRemoveTracks != null },
                            onSelectToggle = { selecting = !selecting; selection.clear() },
                            // Edit swaps the header's name and comment for fields with a Public
                            // switch; Done saves what changed.
                            onActionClick = onSaveDetails?.takeIf { isDefault }?.let { {
                                // Leaving edit mode runs submitMix before the flag flips. Entering
                                // seeds the fields from the playlist first, so the header fields
                                // open with the current name, comment and visibility, with a
                                // missing visibility read as false.
                                if (editMode) submitMix(playlist, onSaveDetails, renameState, commentState, publicState)
                                else { renameValue = playlist.name; commentValue = playlist.comment.orEmpty(); publicValue = playlist.isPublic ?: false }
                                editMode = !editMode
                            } },
                            actionLabel = if (editMode) "Done" else "Edit",
                            onPlayNext = onPlayNextAll?.let { { it(sortedTracks) } }?.takeIf { tracks.isNotEmpty() },
                            onAddToQueue = onQueueAll?.let { { it(sortedTracks) } }?.takeIf { tracks.isNotEmpty() },
                            onMixWithPlaylist = onMixWithPlaylist?.let { { it(sortedTracks) } }?.takeIf { tracks.isNotEmpty() },
                            onSendToRockbox = actions?.sendToRockbox?.let { send -> { send(sortedTracks) } }?.takeIf { tracks.isNotEmpty() },
                            onDeletePlaylist = onDelete?.let { { confirmDelete = true } },
                        )
                    }
                }
                // While selecting, the header stays pinned above the list with the selection bar.
                if (selecting) {
                    // Uses the list's side paddings, and takes over the top padding because the
                    // list drops its own top padding while selecting.
                    Box(Modifier.padding(start = Dimens.horizontalPadding, top = Dimens.topPadding, end = Dimens.horizontalPadding)) {
                        header()
                    }
                    if (selecting && actions != null) {
                        // Handed the ticked count and the playlist's full track count, not the
                        // visible count. Play, queue and add-to-playlist also clear the selection
                        // and end selection mode; download keeps both. Removal, offered only in
                        // the default order, turns positions into playlist indexes in ascending
                        // order: ticked {4, 1} with visible[1].index 7 and visible[4].index 2
                        // calls remove([2, 7]).
                        MultiSelectActionBar(
                            selected.size,
                            tracks.size,
                            {
                                // Toggles between all visible rows and none: with 5 rows shown and
                                // all 5 ticked the click clears, and with any one unticked it
                                // selects positions 0 through 4.
                                val visibleIndices = visible.indices.toList()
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
                                { remove(selected.mapNotNull { visible.getOrNull(it)?.index }.sorted()); selection.clear(); selecting = false }
                            },
                        )
                    }
                }
                // The rows take the downloaded ids as their tag set ([PlaylistRowLook]); the header keeps the
                // window's, where a tag set means downloads in a folder that is not connected.
                val ratings = remember(tracks, serverRatings) { tracks.associate { it.id to (it.userRating ?: 0) } + serverRatings }
                // The ratings map starts from each track's own userRating (0 when missing), and
                // serverRatings wins for any id in both, so a userRating of 3 with a server value
                // of 5 shows five stars. localSelectedTrackIds holds the ticked tracks' ids only
                // while selecting; TrackRow dims those rows and skips their click action.
                CompositionLocalProvider(
                    localRowLook provides PlaylistRowLook(currentTrackId, ratings, coverArt, onDownloadTrack, pinnedIds, editState),
                    localIsPlaying provides isPlaying,
                    localSelectedTrackIds provides if (selecting) selectedTracks.map { it.id }.toSet() else emptySet(),
                ) {
                // Weighted to take the height left under the pinned header and selection bar. Its
                // items come in this order: PlaylistBody's items, the sort and button item, the
                // filter, the no-match note, the empty note and then the track rows.
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(
                        start = Dimens.horizontalPadding,
                        top = if (selecting) 0.dp else Dimens.topPadding,
                        end = Dimens.horizontalPadding,
                        bottom = selectionBarHeight(selecting),
                    ),
                ) {
                    // PlaylistBody's parameters hand on to Header's in its order: onSearch is its onMix,
                    // onAddToQueue its onShuffle, onPlayNext and onClearSelection its download and removal,
                    // canDelete and onRequestDelete its pin (pinning runs at once; unpinning asks first),
                    // headerActions its cover, and the downloaded ids count its downloaded songs.
                    PlaylistBody(
                        playlist = playlist, shortenTitle = !showPath, titlePrefix = separator, styleTagsEnabled = true,
                        tracks = tracks, useCustomPlay = true, onCustomPlay = onPlayAll, onPlayAll = onTrackClick, playableTracks = sortedTracks,
                        onSearch = null, onAddToQueue = onShuffleAll, onPlayNext = onDownloadAll, onClearSelection = onRemoveDownloads,
                        canDelete = isPinned, onRequestDelete = onPin?.let { pin -> { handlePinToggle(isPinned, pin) { pendingUnpin = it } } },
                        headerActions = coverArt, selectedTrackIds = pinnedIds,
                        expandedState = editState, titleTextState = renameState, commentTextState = commentState, isPublicState = publicState,
                        // While selecting, the action row stands pinned above the list instead.
                        provideHeader = { if (!selecting) header() },
                        unreadTracksCount = unreadTracksCount, onUnreadTracksClick = onRetry,
                        isRefreshing = isRefreshing, colors = colors, refreshError = refreshError, onRefresh = onRefresh,
                    )
                    // The sort chips appear only with two or more tracks; they and the action
                    // row's Sort menu both write sort and report it through onSortChange.
                    item {
                        Column {
                            if (tracks.size > 1) PlaylistSortChips(sort) { sort = it; onSortChange?.invoke(it) }
                            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small), modifier = Modifier.padding(vertical = Dimens.small)) {
                                // Rename opens the dialog below rather than editing in place; that
                                // dialog also needs a playlist and onRename before it shows.
                                if (onRename != null) primaryButton("Rename", { showRename = true }, primary = false)
                                onCopyLink?.let { primaryButton("Copy Link", it, primary = false) }
                            }
                        }
                    }
                    // The filter field appears only with two or more tracks; its submit handler
                    // does nothing, since the query state itself drives filtering.
                    if (tracks.size > 1) renderFilterItem(queryState, {}, refreshing)
                    // Shown only while the query has text and no row matches it.
                    if (searching && visible.isEmpty()) renderNoMatches(colors, queryState)
                    if (tracks.isEmpty()) item(content = PlaylistDetailSceneComposables.emptyPlaylistContent)
                    // Single removal wraps the playlist index in a one-item list for
                    // onRemoveTracks. An artist link in a row finds the first visible track with
                    // that artist id, or a blank Track when none has it, and opens a copy with the
                    // artist id set, so onOpenArtist always receives the clicked id. onPlayFrom is
                    // null, so the rows offer no Play from Here.
                    renderTrackItems(
                        displayTracks = visible, tracks = visibleTracks, selectedTracks = selectedTracks,
                        onTrackClick = onTrackClick, onPlayFrom = null,
                        favoriteIds = favorites, playCounts = emptyMap(), flaggedIds = emptySet(),
                        onRemove = onRemoveTracks?.takeIf { isDefault }?.let { remove -> { index: Int -> remove(listOf(index)) } },
                        onOwnerClick = onOpenArtist?.let { open -> { id: String -> open((visibleTracks.firstOrNull { it.artistId == id } ?: Track("", "")).copy(artistId = id)) } },
                        canEdit = true, onPlayNext = onPlayTrackNext, onAddToQueue = onQueueTrack, onAddToPlaylist = onAddTrackToPlaylist,
                        onGoToAlbum = onOpenAlbum, onShowInfo = onShowTrackInfo, onDownload = onDownloadTrack, onCopyLink = onCopyTrackLink,
                        onRate = onRate, onShare = onShareTrack, onStartRadio = onStartRadio, onShowInFolder = onShowInFolder,
                        onEditTags = onEditTrack, onExport = null, onDelete = null, onRefreshMetadata = null, onFindSimilar = null,
                        onResetPlayCount = null, onReplaceAndPlayAlt = {}, onOpenLyrics = {}, onDragStart = {},
                        selectionState = selection, selected = selected, isEditMode = selectingState,
                        draggedIndex = draggingIndex, dragScrollOffset = dragOffset, rowHeight = rowHeight,
                        // Rows are dragged to a new place only where their positions are the playlist's own.
                        onMove = onMoveTrack?.takeIf { isDefault && !searching && !selecting },
                    )
                }
                }
            }
        }

        // ── Rename dialog ───────────────────────────────────────────────────
        if (showRename && playlist != null && onRename != null) {
            // Starts from the current name; confirming calls onRename and closes, dismissing only
            // closes.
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
            // The handler paired with "Delete them" calls onStopSyncing(true) and the one paired
            // with "Keep the downloads" calls onStopSyncing(false); the remaining handler only
            // closes. Every path clears confirmStopSync.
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

        // ── Unpin confirmation ──────────────────────────────────────────────
        if (pendingUnpin && onPin != null) {
            // Confirming clears the flag and then calls onPin, the same callback that pins the
            // playlist; the other handler only clears the flag.
            ConfirmDialog(
                "Unpin this playlist?",
                "It leaves the top of your playlists.",
                "Unpin",
                { dismissAndInvoke(onPin) { pendingUnpin = it } },
                { dismissPendingUnpin { pendingUnpin = it } },
            )
        }

        // ── Delete-playlist confirmation ────────────────────────────────────
        if (confirmDelete && playlist != null && onDelete != null) {
            // The title quotes the playlist's name; confirming calls onDelete and closes, and
            // nothing is deleted on dismiss.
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

/** A warning strip above a list: [message], and a click runs [onClick]. */
@Composable
internal fun showLibraryErrorStrip(message: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // The whole tinted strip is the press target, since the inner padding comes after onPress.
    Row(
        Modifier.fillMaxWidth().padding(vertical = Dimens.small).clip(RoundedCornerShape(AppShapes.cornerRadius()))
            .background(colors.focused).onPress(onClick).padding(Dimens.small),
        horizontalArrangement = Arrangement.spacedBy(Dimens.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Warning, null, Modifier.size(16.dp), tint = colors.destructive)
        Text(message, style = AppTypography.bodyStyle(), color = colors.textPrimary)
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
    // An inactive capsule attaches no press handler, so its onClick is never called;
    // DownloadUnavailableIcon relies on this to stay inert.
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
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = colors.textTertiary)
    }
}

/**
 * The subtitle and the button are optional; with no action label the button is not drawn, so
 * callers with nothing to offer pass an empty handler.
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
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = colors.textTertiary)
        Text(title, style = AppTypography.body, color = colors.textPrimary)
        if (subtitle != null) {
            Text(subtitle, style = AppTypography.caption, color = colors.textSecondary)
        }
        if (action != null) {
            Box(Modifier.padding(top = Dimens.gap)) {
                primaryButton(action, onAction)
            }
        }
    }
}

// Action row at the top of a playlist: back navigation, offline mirroring, sorting,
// selection and the overflow menu.
@Composable
private fun PlaylistActionRow(
    onBack: (() -> Unit)?,
    isOfflineMirror: Boolean,
    onOfflineToggle: (() -> Unit)?,
    sortOrder: SortOrder,
    onSortChanged: (SortOrder) -> Unit,
    selectToggled: Boolean?,
    onSelectToggle: () -> Unit,
    onActionClick: (() -> Unit)?,
    actionLabel: String,
    onPlayNext: (() -> Unit)?,
    onAddToQueue: (() -> Unit)?,
    onMixWithPlaylist: (() -> Unit)?,
    onSendToRockbox: (() -> Unit)?,
    onDeletePlaylist: (() -> Unit)?
) {
    // Items in the row keep a fixed order and each is left out when its callback is null; the Sort
    // menu is the only control that is always drawn.
    val colors = DesktopThemeColors.current

    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = Dimens.rowBottomPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.rowSpacing)
    ) {

        // Back button: arrow icon plus "Back" label
        if (onBack != null) {
            // Back appears only with onBack, and the whole arrow-and-label row is the press
            // target.
            Row(
                modifier = Modifier.onPress(onBack).padding(vertical = Dimens.innerSpacing),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.innerSpacing)
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Back",
                    modifier = Modifier.size(16.dp),
                    tint = colors.textSecondary
                )
                Text(text = "Back", color = colors.textSecondary, style = AppTypography.label)
            }
        }

        // Mirror this playlist for offline use
        if (onOfflineToggle != null) {
            // The tooltip follows isOfflineMirror, which the scene derives from whether
            // onStopSyncing is given, not from a stored flag.
            Tooltip(
                if (isOfflineMirror) "Stop mirroring this playlist offline. Tracks nothing else wants are removed."
                else "Keep this playlist mirrored offline: tracks arrive when they join and go when they leave."
            ) {
                OfflineMirrorButton(onOfflineToggle, isOfflineMirror = isOfflineMirror, colors = colors)
            }
        }

        // Sort order, view only
        Tooltip("Sort tracks (view only, the playlist itself is not changed)") {
            SortButton(sortOrder, onSortChanged)
        }

        // Select toggle
        if (selectToggled != null) {
            // A null selectToggled hides the toggle entirely; a Boolean shows it in that on or off
            // state.
            SelectToggleButton(selectToggled, true, onSelectToggle)
        }

        // Action link
        if (onActionClick != null) {
            // The Edit or Done link, shown only when the scene passes onActionClick.
            Text(
                text = actionLabel,
                modifier = Modifier
                    .onPress(onActionClick)
                    .padding(horizontal = Dimens.innerSpacing, vertical = Dimens.innerSpacing),
                color = colors.textSecondary,
                style = AppTypography.label
            )
        }

        // The overflow button is drawn only when at least one menu entry would exist.
        if (onPlayNext != null || onAddToQueue != null || onMixWithPlaylist != null || onSendToRockbox != null || onDeletePlaylist != null) {
            // Rebuilt only when one of the overflow callbacks changes
            val actions = remember(onPlayNext, onAddToQueue, onMixWithPlaylist, onSendToRockbox, onDeletePlaylist) {
                { buildPlaylistActions(onPlayNext, onAddToQueue, onMixWithPlaylist, onSendToRockbox, onDeletePlaylist) }
            }
            // The menu receives the remembered builder lambda, not a finished list.
            RenleVoMenu.CapsuleButton(
                items = actions,
                content = { MoreOptionsIcon(colors) }
            )
        }
    }
}

// This excerpt of PlaylistDetailScene covers the playlist action row and its menu,
// the cover, pin and download icons, and a few small helpers. Members used here
// that are declared in other parts:
// IconCapsuleButton(icon: ImageVector, contentDescription: String, color: Color, active: Boolean, onClick: () -> Unit)
@Composable
private fun PlaylistSortChips(
    sort: SortOrder,
    onSortChange: (SortOrder) -> Unit,
) {
    // Offers every SortOrder entry as a chip and marks the current one by comparing labels.
    SortChips(
        sort = sort.label,
        options = SortOrder.entries,
        title = SortOrder::label,
        onSelect = onSortChange,
    )
}

/**
 * Entries keep a fixed order: Play Next, Add to Queue, Mix, then the send entry and Delete, each
 * of those last two behind its own divider. With only onDeletePlaylist given, the list is a
 * divider followed by Delete.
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
            onClick = { runPlayNext(action) },
        ))
    }
    onAddToQueue?.let { action -> add(MenuEntry.MenuItem(
            label = "Add Playlist to Queue",
            onClick = { runAddToQueue(action) },
        ))
    }
    onMixWithPlaylist?.let { action -> add(MenuEntry.MenuItem(
            label = "Mix with Playlist…",
            onClick = { runMixWithPlaylist(action) },
        ))
    }
    onSendToRockbox?.let { action ->
        add(MenuEntry.MenuDivider)
        add(MenuEntry.MenuItem(
            label = "Send to RockBox",
            onClick = { runSendToRockbox(action) },
        ))
    }
    onDeletePlaylist?.let { action ->
        add(MenuEntry.MenuDivider)
        add(MenuEntry.MenuItem(
            label = "Delete Playlist",
            onClick = { runDeletePlaylist(action) },
        ))
    }
}

/**
 * Each wrapper runs its block and does nothing more.
 */
private fun runPlayNext(block: () -> Unit) = block()
private fun runAddToQueue(block: () -> Unit) = block()
private fun runMixWithPlaylist(block: () -> Unit) = block()
private fun runSendToRockbox(block: () -> Unit) = block()
private fun runDeletePlaylist(block: () -> Unit) = block()

@Composable
private fun MoreOptionsIcon(colors: DesktopColors) {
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

/**
 * A filled pin in the accent color when pinned, an outlined one in the secondary color otherwise;
 * it is always active, so the pin can be toggled either way.
 */
@Composable
private fun PinButton(isPinned: Boolean, colors: DesktopColors, onClick: () -> Unit) {
    IconCapsuleButton(
        icon = if (isPinned) Icons.Filled.PushPin else Icons.Outlined.OutlinedPushPin,
        contentDescription = if (isPinned) "Pinned" else "Pin",
        color = if (isPinned) colors.resolvedAccentSolid else colors.textSecondary,
        active = true,
        onClick = onClick,
    )
}

/**
 * Shared by the pin and the download control: when the flag is true it only raises the
 * confirmation flag through setPendingUnpin, otherwise it runs onPin at once. So pinning starts
 * immediately while unpinning waits for its dialog, and likewise downloading starts immediately
 * while removing downloads asks first.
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
 * The dialog flag is cleared first, then the action runs if one is given.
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
    // An inactive capsule drawn at 40% opacity, so it shows the accent icon dimmed and ignores
    // clicks.
    Box(modifier = Modifier.alpha(0.4f), contentAlignment = Alignment.TopStart) {
        IconCapsuleButton(
            icon = Icons.Filled.ArrowCircleDown,
            contentDescription = "Downloaded to a folder that is not connected",
            color = colors.resolvedAccentSolid,
            active = false,
            onClick = ::doNothing,
        )
    }
}

private fun doNothing() = Unit

/** The view's sort order as a chip that opens the orders to pick from. */
@Composable
private fun SortButton(sort: SortOrder, onSortChanged: (SortOrder) -> Unit) {
    // Each menu entry is checked when it equals the current order and reports its own order
    // through onSortChanged.
    RenleVoMenu.CapsuleButton({ SortOrder.entries.map { MenuEntry.Checkable(it.label, it == sort) { onSortChanged(it) } } }) {
        Chip("Sort: ${sort.label}")
    }
}

/** One chip for each of [options], titled by [title]; the one titled [sort] stands out. */
@Composable
private fun <T> SortChips(sort: String, options: List<T>, title: (T) -> String, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small)) {
        options.forEach { option -> primaryButton(title(option), { onSelect(option) }, primary = title(option) == sort) }
    }
}

@Composable
private fun OfflineMirrorButton(onClick: () -> Unit, isOfflineMirror: Boolean, colors: DesktopColors) {
    IconCapsuleButton(
        icon = Icons.Filled.ArrowCircleDown,
        contentDescription = if (isOfflineMirror) "Mirrored offline" else "Mirror offline",
        color = if (isOfflineMirror) colors.resolvedAccentSolid else colors.textSecondary,
        active = true,
        onClick = onClick,
    )
}

/**
 * The remember inside the item keeps one change handler per query state and submit lambda. Each
 * keystroke writes the query state first, which refilters the list on the next composition, and
 * then runs onSearchSubmit.
 */
private fun LazyListScope.renderFilterItem(
    nameText:       MutableState<String>,
    onSearchSubmit: () -> Unit,
    isRefreshing:   MutableState<Boolean>,
) {
    item {
        Row(Modifier.fillMaxWidth().padding(bottom = Dimens.Spacing.rowGap), verticalAlignment = Alignment.CenterVertically) {
            FilterField(
                value         = nameText.value,
                onValueChange = remember(nameText, onSearchSubmit) {
                    { text: String -> nameText.value = text; onSearchSubmit() }
                },
                placeholder   = "Filter…",
                width         = 200.dp,
            )
        }
    }
}

private fun LazyListScope.renderNoMatches(
    colors:     DesktopColors,
    nameText:   MutableState<String>,
) {
    // Shows the query trimmed, so a query of "  jazz " reads as No matches for “jazz”.
    item {
        Text(
            text      = "No matches for \u201c${nameText.value.trim()}\u201d",
            color     = colors.mutedText,
            style     = AppTypography.Typography.body.copy(fontSize = 13.sp),
            textAlign = TextAlign.Center,
            modifier  = Modifier.fillMaxWidth().padding(vertical = Dimens.Spacing.sectionGap),
        )
    }
}

/** [ArtPlaceholder] under the name the page's composables use. */
@Composable
internal fun PlaylistIcon(icon: ImageVector, modifier: Modifier) = ArtPlaceholder(icon, modifier)

/** [StateMessage] under the name the page's composables use. */
@Composable
internal fun PlaylistEmptyMessage(icon: ImageVector, title: String, detail: String?, actionLabel: String?, onAction: () -> Unit) =
    StateMessage(icon, title, detail, actionLabel, onAction)

// Cover size in the playlist header.
private val PlaylistCoverSize: Dp = Dimens.Cover.detail - 20.dp

/*
 * Playlist header: cover, title and comment (or the edit fields), track and
 * duration chips, and the play, shuffle, pin and download controls.
 */
@Composable
private fun Header(
    playlist: Playlist,
    title: String,
    cover: CommentText? = null,
    trackCount: Int,
    durationSeconds: Int,
    onMix: (() -> Unit)?,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    canPlay: Boolean,
    downloadedCount: Int,
    onDownload: (() -> Unit)?,
    onRemoveDownloads: (() -> Unit)?,
    isPinned: Boolean = false,
    onPin: (() -> Unit)? = null,
    /* Inline edit mode: the title and comment swap to name and description
       fields with a Public toggle below them. */
    isEditing: Boolean = false,
    name: String = "",
    onNameChange: (String) -> Unit = {},
    description: String = "",
    onDescriptionChange: (String) -> Unit = {},
    isPublic: Boolean = false,
    onPublicChange: (Boolean) -> Unit = {},
    coverContent: @Composable (String, Modifier) -> Unit,
) {
    // Confirmation before clearing downloads.
    val pendingConfirmation = remember { mutableStateOf(false) }
    // Raised through HeaderDownloadAction when every track is already downloaded; confirming
    // closes the dialog and then runs onRemoveDownloads, dismissing only closes.
    if (pendingConfirmation.value) {
        ConfirmDialog(
            title = "Remove downloads?",
            text =
                "The files come off this computer. Nothing changes on your server, " +
                    "and tracks that other downloads still use stay where they are.",
            confirmLabel = "Remove",
            onConfirm = {
                pendingConfirmation.value = false
                onRemoveDownloads?.invoke()
            },
            onDismiss = { pendingConfirmation.value = false },
        )
    }
    val colors = DesktopThemeColors.getColors()

    Column(
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.sectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.tightGap),
            verticalAlignment = Alignment.Top,
        ) {
            // The fitted slot gives the cover box its clip shape and is also handed to the
            // caller's cover drawing, so both work from the same slot.
            val artworkSlot = rememberFittedArtworkSlot()
            // Cover
            Box(
                modifier = Modifier.size(PlaylistCoverSize).drawWithDefaultContent()
                    .clip(artworkSlot.shape(AppShapes.card))
                    .background(colors.elevated),
                contentAlignment = Alignment.Center,
            ) {
                // A style tag found in the comment, passed here as cover, replaces the caller's
                // artwork with MixCover, titled with any leading emoji stripped.
                if (cover != null) {
                    MixCover(
                        comment = cover,
                        modifier = Modifier.fillMaxSize(),
                        shape = RoundedCornerShape(AppShapes.card),
                        title = EmojiStripper.stripLeadingEmoji(title),
                    )
                } else {
                    // No artwork of its own: the caller draws the cover inside the fitted slot.
                    ProvideFittedArtworkSlot(artworkSlot) { coverContent(playlist.id, Modifier.fillMaxSize()) }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.mediumGap)) {
                Text(
                    "Playlist",
                    color = colors.textSecondary,
                    style = app.renlevo.desktop.AppTypography.Typography.titleLarge,
                )
                // In edit mode the name and description fields and the Public switch replace the
                // title, the comment and the mix row; the chips and buttons below stay in both
                // modes.
                if (isEditing) {
                    plainField(
                        value = name,
                        onValueChange = onNameChange,
                        placeholder = "Playlist name",
                        style = app.renlevo.desktop.AppTypography.Typography.bodyMedium,
                        color = colors.textPrimary,
                    )
                    plainField(
                        value = description,
                        onValueChange = onDescriptionChange,
                        placeholder = "Description (optional)",
                        style = app.renlevo.desktop.AppTypography.Typography.bodySmall,
                        color = colors.textSecondary,
                        maxLines = 4,
                    )
                    Row(
                        modifier = Modifier.padding(top = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.smallGap),
                    ) {
                        Text("Public", color = colors.textPrimary, style = app.renlevo.desktop.AppTypography.Typography.labelSmall)
                        // The switch writes straight through onPublicChange, so the scene's public
                        // state changes at once but is saved only with the other fields.
                        androidx.compose.material3.Switch(
                            checked = isPublic,
                            onCheckedChange = onPublicChange,
                            colors = androidx.compose.material3.SwitchDefaults.colors(
                                checkedThumbColor = colors.onAccent,
                                checkedTrackColor = colors.accentSolid,
                                uncheckedThumbColor = colors.textSecondary,
                                uncheckedTrackColor = colors.focused,
                            ),
                        )
                    }
                } else {
                    Text(
                        title,
                        color = colors.textPrimary,
                        style = app.renlevo.desktop.AppTypography.Typography.bodyMedium,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                    // Shows only the note text taken out of the comment, and nothing when that
                    // text is missing or blank.
                    NoteRecordParser.extractNoteText(playlist.comment)?.takeIf { it.isNotBlank() }?.let { comment ->
                        Text(
                            text = comment,
                            color = colors.textSecondary,
                            style = app.renlevo.desktop.AppTypography.Typography.bodySmall,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            maxLines = 3,
                        )
                    }
                    // Draws nothing unless the comment holds a mix record; PlaylistBody passes
                    // onMix as null, so on this page the row never offers its refresh link.
                    MixDetailRow(playlist = playlist, onRefresh = onMix)
                }
                // Track count and duration chips.
                Row(
                    modifier = Modifier.padding(top = Dimens.Spacing.mediumGap),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.smallGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // formatTrackCount may return null, in which case no count chip is drawn.
                    val trackLabel = PlaylistSummaryFormatter.formatTrackCount(trackCount)
                    if (trackLabel != null) Chip(trackLabel)
                    // Falls back to the playlist's own duration when no positive total is given.
                    val shownDuration = if (durationSeconds > 0) durationSeconds else playlist.durationSeconds
                    // The duration chip follows the same rule: no chip when formatting gives null.
                    PlaylistSummaryFormatter.formatHoursMinutes(shownDuration)?.let { Chip(it) }
                }
                Row(
                    modifier = Modifier.padding(top = Dimens.Spacing.smallGap),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.smallGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Play is styled as the selected, accent button; both buttons are disabled
                    // when the playlist has no tracks.
                    actionButton(Icons.Filled.PlayArrow, "Play", selected = true, enabled = canPlay, onClick = onPlay)
                    actionButton(Icons.Filled.Shuffle, "Shuffle", selected = false, enabled = canPlay, onClick = onShuffle)
                    onPin?.let { pin ->
                        app.renlevo.desktop.Tooltip(if (isPinned) "Unpin" else "Pin to Top") {
                            PinButton(isPinned = isPinned, colors = colors, onClick = pin)
                        }
                    }
                    if (onDownload != null || onRemoveDownloads != null) {
                        // Reads the window-level downloaded id set, not the rows' set. With 12
                        // tracks, 12 downloaded and an empty window set, allCached is true and a
                        // click asks to remove; with any id in the window set and 3 downloaded,
                        // only the dimmed not-connected icon is shown.
                        val tagSet = app.renlevo.desktop.localDownloadedTrackIds.current
                        val folderNotConnected = downloadedCount > 0 && tagSet.isNotEmpty()
                        val allCached = !folderNotConnected && trackCount > 0 && downloadedCount >= trackCount
                        if (folderNotConnected) {
                            app.renlevo.desktop.Tooltip("Downloaded to a folder that is not connected") {
                                DownloadUnavailableIcon(colors)
                            }
                        } else {
                            app.renlevo.desktop.Tooltip(if (allCached) "Available offline (click to remove)" else "Download for offline") {
                                // enabled is canPlay, so an empty playlist shows the control inert
                                // even when downloads exist.
                                HeaderDownloadAction(
                                    allCached = allCached,
                                    colors = colors,
                                    enabled = canPlay,
                                    onDownload = onDownload,
                                    pendingConfirmation = pendingConfirmation,
                                )
                            }
                        }
                    }
                }
            }
        }

    }
}

@Composable
private fun plainField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    style: TextStyle,
    color: Color,
    maxLines: Int = 1,
) {
    val colors = DesktopThemeColors.getColors()
    Box(contentAlignment = Alignment.TopStart) {
        // The placeholder is drawn beneath the field only while it is empty.
        if (value.isEmpty()) {
            Text(
                text = placeholder,
                color = colors.textTertiary,
                maxLines = maxLines,
                style = style,
            )
        }
        // maxLines of 1 also makes the field single-line, so the name takes no line breaks while
        // the description can grow to four lines; the placeholder doubles as the field's content
        // description.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.withContentDescription(placeholder).fillMaxWidth(),
            textStyle = style.copy(color = color),
            singleLine = maxLines == 1,
            maxLines = maxLines,
            cursorBrush = SolidColor(colors.accentSolid),
        )
    }
}

@Composable
private fun actionButton(
    vector: ImageVector,
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    val contentColor = if (selected) colors.onAccent else colors.textPrimary
    // A disabled button ignores selected: it gets the plain background, a tertiary icon and label,
    // and no press handler.
    val background = when {
        !enabled -> colors.focused
        selected -> colors.accentSolid
        else -> colors.focused
    }
    val iconColor = if (enabled) contentColor else colors.textTertiary
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.cornerRadius()))
            .background(background)
            .then(if (enabled) Modifier.onPress(onClick) else Modifier)
            .padding(horizontal = Dimens.horizontalPadding(), vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing()),
    ) {
        Icon(vector, null, modifier = Modifier.size(16.dp), tint = iconColor)
        Text(label, color = iconColor, style = AppTypography.labelStyle())
    }
}

/**
 * Each get and set pair below reads or writes one MutableState's value and does nothing else; the
 * name only says which page state a call site means.
 */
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

/**
 * renderTrackItem reads the page's selection-mode state through this getter, so there the flag
 * means selecting.
 */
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

/**
 * renderTrackItem reads the dragged row's position through this getter.
 */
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

private fun registerDisposable(
    onDisposed: (() -> Unit)?,
    state: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult =
    scope.onDispose {
        if (state.value) onDisposed?.invoke()
    }

private fun noOp() {}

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
    setSortOrder(selectedState, option)
    onSelected?.invoke(option)
}

// Leaving selection mode drops the current selection.
private fun toggleSelectionMode(
    selectionState: SongListSelectionState<Int>,
    selectionModeState: MutableState<Boolean>,
) {
    setSelectionMode(selectionModeState, !getSelectionMode(selectionModeState))
    if (!getSelectionMode(selectionModeState)) {
        selectionState.selectAll(emptySet())
    }
}

@Composable
private fun MixDetailRow(
    playlist: Playlist,
    onRefresh: (() -> Unit)?,
) {
    val colors = DesktopThemeColors.colors
    val comment = playlist.comment
    // Keyed on the comment, so a changed comment is parsed again.
    val record = remember(comment) { NoteRecordParser.findRecord(playlist.comment) }
    // Only playlists whose comment holds a mix record get this row.
    record ?: return
    // Today's date as LocalDate.toString gives it, in ISO year-month-day form; it is taken when
    // the row first composes and kept, so a page left open overnight keeps the earlier day.
    val today = remember { LocalDate.now().toString() }
    val title =
        remember(record, today) {
            // pickTitle may return null, and then no chip is drawn.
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
    // Keyed on the playlist id: the refreshing text stays until another playlist is shown or the
    // row leaves composition, since nothing in this row sets the flag back to false.
    val refreshing = remember(playlist.id) { mutableStateOf(false) }
    Row(
        modifier = Modifier.padding(top = Dimens.Spacing.spacing()),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.spacing()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        title?.let { Chip(it) }
        if (onRefresh != null) {
            Text(
                text =
                    if (refreshing.isRefreshing()) {
                        "Refreshing, this can take a few minutes"
                    } else {
                        "Refresh this mix"
                    },
                style = AppTypography.Typography.bodyStyle(),
                color = if (refreshing.isRefreshing()) colors.textSecondary else colors.resolvedAccentSolid,
                modifier =
                    if (refreshing.isRefreshing()) {
                        Modifier
                    } else {
                        // A press sets the flag before calling onRefresh, which on the next
                        // composition turns the link into the waiting text in the secondary color
                        // and removes its press handler.
                        Modifier.onPress(
                            remember(refreshing, onRefresh) {
                                { onRefresh.dismissAndInvoke(refreshing) }
                            },
                        )
                    },
            )
        }
    }
}

// Saves only when the name, comment or visibility differs from the playlist.
internal fun submitMix(
    playlist: Playlist?,
    onSave: ((String, String, Boolean) -> Unit)?,
    nameState: MutableState<String>,
    commentState: MutableState<String>,
    publicState: MutableState<Boolean>,
) {
    // Nothing happens without a playlist or a save callback.
    playlist ?: return
    onSave ?: return
    // A blank name keeps the old one: "   " typed over a playlist named Road Trip becomes Road
    // Trip, and when the comment and visibility also match, nothing is saved.
    val newName = getNameText(nameState).trim().ifEmpty { playlist.name }
    val newComment = getCommentText(commentState).trim()
    // The comment is compared trimmed against the stored one, so a stored comment ending in a
    // space counts as changed even when untouched; a missing comment compares as empty and a
    // missing visibility as false.
    if (newName != playlist.name ||
        newComment != (playlist.comment ?: "") ||
        getPublicFlag(publicState) != (playlist.isPublic ?: false)
    ) {
        onSave(newName, newComment, getPublicFlag(publicState))
    }
}

/**
 * Flag helpers used by MixDetailRow's refresh link.
 */
private fun MutableState<Boolean>.isRefreshing(): Boolean = value
private fun MutableState<Boolean>.setFlag(value: Boolean) {
    this.value = value
}

/**
 * Unlike the top-level dismissAndInvoke, this sets the flag to true before running the receiver,
 * which is what brings up the refreshing text.
 */
private fun (() -> Unit).dismissAndInvoke(state: MutableState<Boolean>) {
    state.setFlag(true)
    this()
}

/**
 * The download control of the header: a download icon that downloads the playlist, or, when all of
 * it is cached, one that raises [pendingConfirmation] so that the removal is confirmed first.
 */
@Composable
private fun HeaderDownloadAction(
    allCached: Boolean,
    colors: DesktopColors,
    enabled: Boolean,
    onDownload: (() -> Unit)?,
    pendingConfirmation: MutableState<Boolean>,
) {
    // The icon, label and tint all follow allCached, and the button is drawn even when enabled is
    // false. The current value goes to handlePinToggle, so the toggle starts from the state shown.
    IconCapsuleButton(
        icon = if (allCached) Icons.Filled.ArrowCircleDown else Icons.Filled.CloudDownload,
        contentDescription = if (allCached) "Downloaded" else "Download",
        color = if (allCached) colors.resolvedAccentSolid else colors.textSecondary,
        active = enabled,
        onClick = { handlePinToggle(allCached, onDownload) { pendingConfirmation.value = it } },
    )
}

private val PanelWidth = 90.dp
/**
 * Side of the square cover box in rows that show covers.
 */
private val ItemHeight = 40.dp

@Composable
private fun TrackRow(
    track: Track,
    isActive: Boolean,
    rating: Int,
    onClick: () -> Unit,
    onRemove: (() -> Unit)?,
    isUnavailable: Boolean = false,
    onRowClick: () -> Unit = {},
    onSelect: ((SelectionMode) -> Unit)? = null,
    coverArt: @Composable (String?, Modifier) -> Unit,
    modifier: Modifier = Modifier,
    extraModifier: Modifier? = null,
    onArtistClick: ((String) -> Unit)? = null,
    showRating: Boolean = false,
    onFavorite: (() -> Unit)? = null,
    isDownloaded: Boolean = false,
    onDownload: (() -> Unit)? = null,
    trackNumber: Int = 0,
) {
    val colors = DesktopThemeColors.current
    // musicOnly chooses the number column over the equalizer and cover columns, and is also passed
    // on as hideDuration, so number-column rows show no duration.
    val musicOnly = SourceRules.isPlaylistOnly(localIsAds.current, SourceRules.SourceKind.PLAYLIST)
    // One interaction source feeds both hoverable and the hover state handed to TrackRowContent,
    // so the drag handle shows and hides with the row's hover.
    val interactionSource = remember { MutableInteractionSource() }
    val hoverState = interactionSource.collectIsHoveredAsState()
    val hovered by hoverState
    val isSelected = localSelectedTrackIds.current.contains(track.id)
    // A row that is selected or reported playable by the screen state is
    // disabled: its click actions are skipped and it is drawn dimmed.
    val playable = localPlaybackAvailability.current?.isPlayable(track.id) ?: false
    val disabled = isSelected || playable
    // With a selection handler the row uses key-aware clicks; otherwise
    // single and double taps are handled separately.
    val rowGesture = if (onSelect != null) {
        // renderTrackItem always passes onSelect, so its rows take this branch; the trailing row
        // action is skipped while the row is disabled.
        Modifier.clickWithKeys(onSelect) { runUnless(disabled, onClick) }
    } else {
        // This path runs onRowClick on a single tap, and onClick on a double tap unless the row is
        // disabled.
        Modifier.tapGestures(
            onTap = onRowClick,
            onDoubleTap = { runUnlessFlagged(disabled, onClick) },
        )
    }
    // Playable rows also get consumePrimaryClicks ahead of the hover and gesture modifiers.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .then(
                    if (playable) Modifier.consumePrimaryClicks()
                    else Modifier,
                )
                .alpha(when {
                    // playable is checked before isSelected, so a row that is both draws at 0.45
                    // opacity.
                    playable -> 0.45f
                    isSelected -> 0.4f
                    else -> 1f
                })
                .clip(RoundedCornerShape(AppShapes.cornerRadius()))
                .background(
                    when {
                        // A hovered row, or one marked isUnavailable (renderTrackItem passes
                        // ticked rows this way), gets the focused color; otherwise the playing row
                        // gets a faint accent, and any other row none.
                        hovered || isUnavailable -> colors.focused
                        isActive ->
                            colors.accentSolid.copy(alpha = 0.1f)
                        else -> Color.Transparent
                    },
                )
                .hoverable(interactionSource = interactionSource)
                .then(rowGesture)
                .padding(horizontal = Dimens.rowPadding(), vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.rowPadding()),
    ) {
        // Remove button, shown only when a remove action is given.
        if (onRemove != null) {
            // The remove icon sits before the number or cover column; renderTrackItem passes it
            // only in edit mode, so outside edit mode the column is absent.
            Box(
                modifier =
                    Modifier
                        .size(24.dp)
                        .onPress(onRemove),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.RemoveCircle,
                    contentDescription = "Remove from playlist",
                    modifier = Modifier.size(18.dp),
                    tint = colors.destructive,
                )
            }
        }
        // Track number column: play icon on hover, equalizer when active,
        // otherwise the track number.
        if (musicOnly) {
            // trackNumber is the row's visible position plus one, so a filter showing the
            // playlist's 6th, 10th and 13th songs numbers them 1, 2 and 3, and a sorted view
            // numbers in sorted order.
            Box(
                modifier =
                    Modifier
                        .size(40.dp)
                        .testTag("track-number-column"),
                contentAlignment = Alignment.Center,
            ) {
                // Hover takes precedence over the playing mark, so the active row shows the play
                // icon while hovered.
                if (hovered) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.accentSolid,
                    )
                } else if (isActive) {
                    // The mark moves or dims with localIsPlaying, which the scene provides from
                    // isPlaying.
                    NowPlayingEqualizer(localIsPlaying.current)
                } else {
                    Text(
                        text = trackNumber.toString(),
                        style =
                            AppTypography.bodyStyle()
                                .copy(fontFamily = FontFamily.Monospace),
                        color = colors.textTertiary,
                        maxLines = 1,
                    )
                }
            }
        } else {
            Box(
                modifier = Modifier.width(22.dp),
                contentAlignment = Alignment.Center,
            ) {
                // In cover rows the equalizer has its own narrow column, left blank while hovered
                // since the cover then carries the play overlay.
                if (isActive && !hovered) NowPlayingEqualizer(localIsPlaying.current)
            }
            Box(
                modifier = Modifier.size(ItemHeight).drawWithDefaultContent()
                    .clip(RoundedCornerShape(AppShapes.cornerRadius()))
                    .background(colors.elevated),
                contentAlignment = Alignment.Center,
            ) {
                // The cover is drawn first, and on hover a dark scrim with a white play icon goes
                // over it.
                coverArt(track.coverArtId, Modifier.fillMaxSize())
                if (hovered) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.PlayArrow, null, Modifier.size(14.dp), tint = Color.White)
                    }
                }
            }
        }
        // Track info: title and credit line.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // The title takes the accent color on the playing row.
            val titleColor =
                if (isActive) colors.resolvedAccentSolid else colors.textPrimary
            val titleStyle = AppTypography.titleStyle()
            Text(
                text = songTitle(track.title, titleColor, titleStyle.fontSize),
                style = titleStyle,
                color = titleColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // Credit line with clickable artist links
            val artistToDisplay = track.creditLine
            if (artistToDisplay.isNotEmpty()) {
                CreditLineLinks(
                    credits = artistToDisplay,
                    style = AppTypography.bodyStyle(),
                    color = colors.textSecondary,
                    onArtistClick = onArtistClick,
                )
            }
        }

        // Rows see the scene's pinned ids here, as renderTrackItems provides them. The download
        // slot is reserved when the song is in that set, is marked downloaded, or can be
        // downloaded.
        val isPinned = localDownloadedTrackIds.current.contains(track.id)
        val accessories = TrackRowAccessories(
            favorite = onFavorite != null,
            rating = rating > 0,
            badge = if (QualityLabelFactory.qualityFor(track, LocalQualityBadgeEnabled.current) != null) TrackRowAccessories.BadgeStyle.FULL else TrackRowAccessories.BadgeStyle.NONE,
            download = isPinned || isDownloaded || onDownload != null,
        )
        // The arguments line up with TrackRowContent's by position: extraModifier is the drag
        // handle, musicOnly hides the duration, the hover state decides when the handle shows,
        // showRating is the favorite mark, isPinned the downloaded state and isDownloaded the
        // not-connected state.
        TrackRowAccessoryCluster(accessories, Dimens.rowPadding(), Dimens.rowPadding()) {
            TrackRowContent(rating, extraModifier, onFavorite, accessories, musicOnly, track, colors, hoverState, showRating, isPinned, isDownloaded, onDownload)
        }
    }
}

// Accessory cluster of a track row: rating, drag handle, favorite, download, badges and duration.
@Composable
private fun TrackRowContent(
    rating: Int,
    dragHandle: Modifier?,
    onToggleFavorite: (() -> Unit)?,
    accessories: TrackRowAccessories,
    hideDuration: Boolean,
    track: Track,
    colors: DesktopColors,
    isReordering: State<Boolean>,
    isFavorite: Boolean,
    isDownloading: Boolean,
    downloadLocked: Boolean,
    onDownload: (() -> Unit)?,
) {
    // Accessories are emitted in a fixed order: stars, drag handle, favorite, download, badges,
    // then duration.
    if (rating > 0) {
        AccessorySlot(AccessoryKind.RATING) {
            trackStarRating(rating, colors)
        }
    }
    // The handle appears only while the row is hovered, since isReordering is the row's hover
    // state, and only when a drag modifier was given, which renderTrackItem gives only when
    // reordering is allowed.
    if (isReordering.value && dragHandle != null) {
        Box(dragHandle.size(24.dp), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Filled.DragIndicator,
                contentDescription = "Drag to reorder",
                modifier = Modifier.size(16.dp),
                tint = colors.textSecondary,
            )
        }
    }
    // The button needs its toggle; isFavorite only picks the filled or outlined heart.
    if (onToggleFavorite != null) {
        AccessorySlot(AccessoryKind.FAVORITE) {
            trackFavoriteButton(isFavorite, onToggleFavorite, colors)
        }
    }
    // Checks the precomputed accessories flag rather than onDownload, so a downloaded song with no
    // download action still gets its slot.
    if (accessories.download) {
        AccessorySlot(AccessoryKind.DOWNLOAD) {
            trackDownloadIndicator(isDownloading, onDownload, colors, downloadLocked)
        }
    }
    AccessoryBadgeSlots {
        trackRowBadges(track)
    }
    if (!hideDuration) {
        DurationText(formatDuration(track.duration), AppTypography.caption, colors.textSecondary)
    }
}

/// Inline star-rating strip for a track's rating, clamped to 0–5.
@Composable
private fun trackStarRating(rating: Int, colors: DesktopColors) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Clamped, so a rating of 0 or less draws no stars and 7 draws five.
        repeat(rating.coerceIn(0, 5)) {
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier.size(9.dp),
                tint = colors.resolvedAccentSolid,
            )
        }
    }
}

/// Per-row download indicator / toggle.
@Composable
private fun trackDownloadIndicator(
    downloaded: Boolean,
    onClick: (() -> Unit)?,
    colors: DesktopColors,
    disconnectedFolder: Boolean = false,
) {
    // Three cases, checked in order: a not-connected folder shows a dimmed, inert icon; a song
    // neither downloaded nor downloadable shows nothing; otherwise the icon shows.
    if (disconnectedFolder) {
        // Downloaded to a folder that isn't connected: shown dimmed, with no interaction.
        Icon(
            imageVector = Icons.Filled.ArrowCircleDown,
            contentDescription = "Downloaded to a folder that is not connected",
            modifier = Modifier.size(12.dp).alpha(0.4f),
            tint = colors.textTertiary,
        )
        return
    }
    if (!downloaded && onClick == null) return  // not cached & can't be cached: no affordance
    val label = if (downloaded) "Downloaded" else "Download"
    val tint = if (downloaded) colors.resolvedAccentSolid else colors.textTertiary
    val base = Modifier.size(12.dp)
    // Only a not-yet-downloaded icon is clickable, so the row offers no removal.
    val mod = if (!downloaded && onClick != null) base.then(Modifier.onPress(onClick)) else base
    Icon(imageVector = Icons.Filled.ArrowCircleDown, contentDescription = label, modifier = mod, tint = tint)
}

/// Per-row favorite toggle.
@Composable
private fun trackFavoriteButton(isFavorite: Boolean, onToggle: () -> Unit, colors: DesktopColors) {
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(RoundedCornerShape(AppShapes.Shapes.iconButtonRadius()))
            .onPress(onToggle),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = if (isFavorite) "Unfavorite" else "Favorite",
            modifier = Modifier.size(14.dp),
            tint = if (isFavorite) colors.accentSolid else colors.textTertiary,
        )
    }
}

/**
 * Runs block only when flag is false; runUnlessFlagged is the same check under another name.
 */
private fun runUnless(flag: Boolean, block: () -> Unit) { if (!flag) block() }

private fun runUnlessFlagged(flag: Boolean, block: () -> Unit) = runUnless(flag, block)

/** The active row's playing mark: the accent equalizer, dimmed while paused. */
@Composable
private fun NowPlayingEqualizer(isPlaying: Boolean) =
    Icon(Icons.Filled.GraphicEq, if (isPlaying) "Playing" else "Paused", Modifier.size(16.dp).alpha(if (isPlaying) 1f else 0.5f), tint = DesktopThemeColors.current.accentSolid)

/** The row's quality badge, as Settings' `showQualityInSongLists` allows ([LocalQualityBadgeEnabled]). */
@Composable
private fun trackRowBadges(track: Track) {
    val qualityBadgeEnabled = LocalQualityBadgeEnabled.current
    QualityTierBadge(track, qualityBadgeEnabled)
}

/**
 * Adds one item per visible entry. Each row gets its visible position, used for playing, ticking
 * and numbering, and its playlist index, used only for removal; values that are the same for all
 * rows come through localRowLook.
 */
private fun LazyListScope.renderTrackItems(
    displayTracks:       List<IndexedValue<Track>>,
    tracks:              List<Track>,
    selectedTracks:      List<Track>,
    onTrackClick:        (List<Track>, Int) -> Unit,
    onPlayFrom:          ((List<Track>, Int) -> Unit)?,
    onOwnerClick:        ((String) -> Unit)?,
    favoriteIds:         FavoriteIds,
    playCounts:          Map<String, Int>,
    flaggedIds:          Set<String>,
    onRemove:            ((Int) -> Unit)?,
    canEdit:             Boolean,
    onPlayNext:          ((Track) -> Unit)?,
    onAddToQueue:        ((Track) -> Unit)?,
    onAddToPlaylist:     ((Track) -> Unit)?,
    onGoToAlbum:         ((Track) -> Unit)?,
    onShowInfo:          ((Track) -> Unit)?,
    onDownload:          ((Track) -> Unit)?,
    onCopyLink:          ((Track) -> Unit)?,
    onRate:              ((Track, Int) -> Unit)?,
    onShare:             ((Track) -> Unit)?,
    onStartRadio:        ((Track) -> Unit)?,
    onShowInFolder:      ((Track) -> Unit)?,
    onEditTags:          ((Track) -> Unit)?,
    onExport:            ((Track) -> Unit)?,
    onDelete:            ((Track) -> Unit)?,
    onRefreshMetadata:   ((Track) -> Unit)?,
    onFindSimilar:       ((Track) -> Unit)?,
    onResetPlayCount:    ((Track) -> Unit)?,
    onReplaceAndPlayAlt: (Track) -> Unit,
    onOpenLyrics:        (Track) -> Unit,
    onDragStart:         (Int) -> Unit,
    selectionState:      SongListSelectionState<Int>,
    selected:            Set<Int>,
    isEditMode:          MutableState<Boolean>,
    draggedIndex:        MutableState<Int?>,
    dragScrollOffset:    MutableState<Float>,
    rowHeight:           MutableState<Int>,
    onMove:              ((Int, Int) -> Unit)? = null,
) {
    // Keys join the row position and the song id, so a song listed twice still gets two keys, such
    // as "2-x" and "5-x"; since the position is part of the key, a row shifted by sorting or
    // filtering is composed afresh.
    itemsIndexed(
        items = displayTracks,
        key = { idx, entry -> "$idx-${entry.value.id}" },
    ) { index, (originalIdx, track) ->
        val look = localRowLook.current
        // The menu entries are built only when this lambda is called, not while composing the row.
        val contextMenuItems = {
                trackMenuItems(selectedTracks) {
                    // onPlayFrom arrives null from the scene, so Play from Here is left out of
                    // this page's menu.
                    val onPlayFromTrack = onPlayFrom?.let { h -> { _: Track -> h(tracks, index) } }
                    // Artist clicks from the menu reach onOwnerClick only when the track carries
                    // an artist id.
                    val onArtistClick = onOwnerClick?.let { h ->
                        { t: Track ->
                            val artistId = t.artistId
                            if (artistId != null) h(artistId)
                        }
                    }
                    val isFavorite = favoriteIds.isFavorite(track.id, track.isStarred)
                    val playCount = playCounts[track.id] ?: 0
                    val flagged = track.id in flaggedIds
                    // Removing is only offered while the playlist can be edited.
                    val onRemoveTrack = onRemove?.takeIf { canEdit }?.let { h -> { h(originalIdx) } }
                    // Play plays the visible list from this row's position; Remove, when given,
                    // removes by playlist index.
                    trackContextMenu(
                        track,
                        { onTrackClick(tracks, index) },
                        onPlayFromTrack,
                        onPlayNext,
                        onAddToQueue,
                        onAddToPlaylist,
                        onGoToAlbum,
                        onShowInfo,
                        onDownload,
                        onRemoveTrack,
                        onCopyLink,
                        onArtistClick,
                        onRate,
                        onShare,
                        flagged,
                        onStartRadio,
                        onShowInFolder,
                        onEditTags,
                        onExport,
                        onDelete          = onDelete,
                        onRefreshMetadata = onRefreshMetadata,
                        onFindSimilar     = onFindSimilar,
                        isFavorite        = isFavorite,
                        playCount         = playCount,
                        onResetPlayCount  = onResetPlayCount,
                    )
                }
            }
        // The row is [renderTrackItem]'s; the page keys its selection by row position, so the rows go
        // to it with their positions, and the original index only to remove the song.
        RenleVoContextMenuArea(contextMenuItems) {
            // Within each row the downloaded id set is the scene's pinned ids, which TrackRow
            // reads for its download slot; outside the rows the window's set stays.
            CompositionLocalProvider(localDownloadedTrackIds provides look.downloadedIds) {
                // Positional arguments: the ratings map arrives as playCounts and becomes the star
                // count, the per-song download action as the alt click, the ticked tracks as
                // playlistTracks for the drag, the selection-mode state as refreshing, the edit
                // flag as expandedState gating the remove icon, and originalIdx as indexValue for
                // removal.
                renderTrackItem(
                    tracks.withIndex().toList(), index, selectionState, selected, look.currentTrackId, track, look.ratings,
                    onTrackClick, tracks, index, favoriteIds, null, emptySet(), look.onDownload,
                    onRemove?.takeIf { canEdit }, selectedTracks, onMove, tracks,
                    { id, artModifier -> id?.let { look.coverArt(it, artModifier) } }, onOwnerClick,
                    isEditMode, true, look.editing, originalIdx, draggedIndex, dragScrollOffset, rowHeight, false, tracks,
                )
            }
        }
    }
}

/** What a page row shows beside its song: the playing song, the ratings, the covers and the download button. */
private class PlaylistRowLook(
    val currentTrackId: String?,
    val ratings: Map<String, Int>,
    val coverArt: @Composable (String, Modifier) -> Unit,
    val onDownload: ((Track) -> Unit)?,
    val downloadedIds: Set<String>,
    val editing: MutableState<Boolean>,
)

/**
 * Default outside the scene's provider: no playing song, no ratings, covers that draw nothing, no
 * download action, no downloaded ids and edit mode off.
 */
private val localRowLook = staticCompositionLocalOf { PlaylistRowLook(null, emptyMap(), { _, _ -> }, null, emptySet(), mutableStateOf(false)) }

/** A selection of row positions with [index] added, or taken out when it was in. */
private object SelectionSets {
    /**
     * Toggling 3 in {1, 3} gives {1}, and toggling 2 gives {1, 2, 3}; a new set is returned each
     * time.
     */
    fun toggle(selected: Set<Int>, index: Int): Set<Int> = if (index in selected) selected - index else selected + index
}

/**
 * A page row's menu, laid out as the desktop song menu ([MenuScreen.DESKTOP_SONG_MENU]): Save to Library,
 * Play, Start Instant Mix ([onStartRadio]), Play Next, Add to Queue, Add to Playlist, Play from Here
 * ([onPlayFrom]), Get Info, Remove from Playlist, Show Album and Artist, Rate, Refresh and Flag Lyrics
 * ([onRefreshMetadata]), Show in Folder, Download, Edit Tags, Copy Share Link ([onCopyLink], else [onShare]).
 * A null action leaves its entry out; that layout has no place for [onExport], [onDelete], [onFindSimilar],
 * [onResetPlayCount], the favorite mark or the play count.
 */
@Suppress("UNUSED_PARAMETER")
private fun trackContextMenu(
    track: Track,
    onPlay: () -> Unit,
    onPlayFrom: ((Track) -> Unit)?,
    onPlayNext: ((Track) -> Unit)?,
    onAddToQueue: ((Track) -> Unit)?,
    onAddToPlaylist: ((Track) -> Unit)?,
    onGoToAlbum: ((Track) -> Unit)?,
    onShowInfo: ((Track) -> Unit)?,
    onDownload: ((Track) -> Unit)?,
    onRemove: (() -> Unit)?,
    onCopyLink: ((Track) -> Unit)?,
    onArtistClick: ((Track) -> Unit)?,
    onRate: ((Track, Int) -> Unit)?,
    onShare: ((Track) -> Unit)?,
    flagged: Boolean,
    onStartRadio: ((Track) -> Unit)?,
    onShowInFolder: ((Track) -> Unit)?,
    onEditTags: ((Track) -> Unit)?,
    onExport: ((Track) -> Unit)?,
    onDelete: ((Track) -> Unit)?,
    onRefreshMetadata: ((Track) -> Unit)?,
    onFindSimilar: ((Track) -> Unit)?,
    isFavorite: Boolean,
    playCount: Int,
    onResetPlayCount: ((Track) -> Unit)?,
): List<MenuEntry> {
    // Every entry is registered under its MenuAction or an extra key, and build lays them out.
    val builder = ContextMenuBuilder()
    // Binds this track to a handler; a null handler registers a null entry, which leaves that
    // action out.
    fun add(action: MenuAction, label: String, handler: ((Track) -> Unit)?) =
        builder.addItem(action, handler?.let { h -> MenuEntry.Item(label) { h(track) } })
    // Save to Library and Play are always registered; Play takes the caller's no-argument play
    // action.
    builder.addItem(MenuAction.SAVE_TO_LIBRARY, SaveToLibraryMenu.createMenuItem(track.id, MediaKind.SONG))
    builder.addItem(MenuAction.PLAY, MenuEntry.Item("Play", onClick = onPlay))
    add(MenuAction.INSTANT_MIX, "Start Instant Mix", onStartRadio)
    add(MenuAction.PLAY_NEXT, "Play Next", onPlayNext)
    add(MenuAction.ADD_TO_QUEUE, "Add to Queue", onAddToQueue)
    add(MenuAction.ADD_TO_PLAYLIST, "Add to Playlist", onAddToPlaylist)
    add(MenuAction.PLAY_FROM_PLAYLIST, "Play from Here", onPlayFrom)
    add(MenuAction.GET_INFO, "Get Info", onShowInfo)
    builder.addItem(MenuAction.REMOVE_FROM_PLAYLIST, onRemove?.let { MenuEntry.Item("Remove from Playlist", onClick = it) })
    // Show Album needs both a handler and an album id on the track.
    add(MenuAction.SHOW_ALBUM, "Show Album", onGoToAlbum?.takeIf { track.albumId != null })
    // The artist entry reports an id, which goes to onArtistClick on a copy of the track with that
    // id set.
    builder.addItem(MenuAction.SHOW_ARTIST, onArtistClick?.let { h -> artistMenuEntry(track) { id -> h(track.copy(artistId = id)) } })
    // Rate opens a submenu of rating items, each calling onRate with this track and its value.
    builder.addItem(MenuAction.RATE, onRate?.let { rate -> MenuEntry.Submenu("Rate", ratingItemsFor { rate(track, it) }) })
    // The two lyrics entries come only with onRefreshMetadata; renderTrackItems passes it null, so
    // this page shows neither.
    if (onRefreshMetadata != null) {
        add(MenuAction.REFRESH_LYRICS, "Refresh Lyrics", onRefreshMetadata)
        builder.addItem(MenuAction.FLAG_LYRICS, flagLyricsMenuItem(track))
    }
    add(MenuAction.SHOW_IN_FINDER, "Show in Folder", onShowInFolder)
    add(MenuAction.DOWNLOAD, "Download", onDownload)
    builder.addExtra("editMetadata", onEditTags?.let { h -> MenuEntry.Item("Edit Tags…") { h(track) } })
    // Copy Share Link uses onCopyLink and falls back to onShare when it is null.
    add(MenuAction.COPY_SHARE_LINK, "Copy Share Link", onCopyLink ?: onShare)
    builder.addExtra("neverReport", NeverReportMenu.createItem(track))
    return builder.build(app.renlevo.android.model.MenuScreen.DESKTOP_SONG_MENU, MenuConfigDefaults.getDefault())
}

/**
 * Adds up to five items in order: the header slot, Header, the unread-songs strip, a refreshing
 * spinner and a refresh error with Retry. The name, comment and public states are read and written
 * through delegates, so Header's field changes land in the scene's states.
 */
private fun LazyListScope.PlaylistBody(
    playlist: Playlist,
    shortenTitle: Boolean,
    titlePrefix: String,
    styleTagsEnabled: Boolean,
    tracks: List<Track>,
    useCustomPlay: Boolean,
    onCustomPlay: () -> Unit,
    onPlayAll: (List<Track>, Int) -> Unit,
    playableTracks: List<Track>,
    onSearch: (() -> Unit)?,
    onAddToQueue: () -> Unit,
    onPlayNext: (() -> Unit)?,
    onClearSelection: (() -> Unit)?,
    canDelete: Boolean,
    onRequestDelete: (() -> Unit)?,
    headerActions: @Composable (String, Modifier) -> Unit,
    selectedTrackIds: Set<String>,
    expandedState: MutableState<Boolean>,
    titleTextState: MutableState<String>,
    commentTextState: MutableState<String>,
    isPublicState: MutableState<Boolean>,
    provideHeader: @Composable () -> Unit,
    unreadTracksCount: Int,
    onUnreadTracksClick: () -> Unit,
    isRefreshing: Boolean,
    colors: DesktopColors,
    refreshError: String?,
    onRefresh: () -> Unit,
) {
    val expanded by expandedState
    var titleText by titleTextState
    var commentText by commentTextState
    var isPublic by isPublicState

    // The header slot is its own item so the scene can leave it empty while the action row is
    // pinned above the list.
    item { provideHeader() }

    item {
        // PathGrouper.lastSegmentIf receives the name, the shortenTitle switch (true when the
        // scene's showPath is false) and the separator as titlePrefix.
        val playlistName = PathGrouper.lastSegmentIf(playlist.name, shortenTitle, titlePrefix)
        val comment = StyleTagParser.findStyleTag(playlist.comment, styleTagsEnabled)
        val trackCount = tracks.size
        // Songs with no duration count as 0; a total of 0 makes Header fall back to the playlist's
        // own duration.
        val totalDuration = tracks.sumOf { it.duration ?: 0 }

        // Without a custom play action, play the playable tracks from the first one.
        val onPlay = if (useCustomPlay) {
            // The scene passes useCustomPlay as true, so Play runs the scene's onPlayAll and the
            // remembered fallback is not built.
            onCustomPlay
        } else {
            remember(onPlayAll, playableTracks) { { onPlayAll(playableTracks, 0) } }
        }

        // With 10 tracks of which 8 ids are in selectedTrackIds, Header gets 8 of 10 and offers
        // Download; at 10 of 10 it offers removal. The field lambdas are remembered without keys,
        // so they keep writing to the states captured at first composition.
        Header(
            playlist,
            playlistName,
            comment,
            trackCount,
            totalDuration,
            onSearch,
            onPlay,
            onAddToQueue,
            tracks.isNotEmpty(),
            tracks.count { selectedTrackIds.contains(it.id) },
            onPlayNext,
            onClearSelection,
            canDelete,
            onRequestDelete,
            expanded,
            titleText,
            remember { { value: String -> titleText = value } },
            commentText,
            remember { { value: String -> commentText = value } },
            isPublic,
            remember { { value: Boolean -> isPublic = value } },
            headerActions,
        )
    }

    // Singular text for exactly one unread song; clicking the strip runs onUnreadTracksClick,
    // which the scene wires to onRetry.
    if (unreadTracksCount > 0) {
        item {
            showLibraryErrorStrip(
                if (unreadTracksCount == 1) "1 song in this playlist could not be read and is not shown."
                else "$unreadTracksCount songs in this playlist could not be read and are not shown.",
                onUnreadTracksClick,
            )
        }
    }

    if (isRefreshing) {
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.Spacing.itemPadding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = colors.accent)
            }
        }
    }

    // Retry runs onRefresh, which defaults to onRetry in the scene.
    if (refreshError != null) {
        item {
            StateMessage(
                icon = Icons.Filled.PlaylistPlay,
                title = "Couldn't load these songs",
                subtitle = refreshError,
                action = "Retry",
                onAction = onRefresh,
            )
        }
    }
}

/** Stores the typed text; when it passes [TrackSearch.isComplete] while expanded, runs [onSubmit] and clears the expanded flag. */
private fun nameTextChangeHandler(
    onSubmit: () -> Unit,
    nameTextState: MutableState<String>,
    expandedState: MutableState<Boolean>,
): (String) -> Unit {
    var nameText by nameTextState
    var expanded by expandedState
    return { value: String ->
        nameText = value
        if (TrackSearch.isComplete(value) && expanded) {
            onSubmit()
            expanded = false
        }
    }
}

/**
 * Draws one track row of the playlist: the selection check in selection mode, the drag source,
 * the reorder gestures and the size tracking used while a row is dragged.
 */
@Composable
private fun renderTrackItem(
    list: List<IndexedValue<Track>>,
    rowIndex: Int,
    selection: SongListSelectionState<Int>,
    selectedIndices: Set<Int>,
    playingTrackId: String?,
    track: Track,
    playCounts: Map<String, Int>,
    onTracksIndex: (List<Track>, Int) -> Unit,
    tracks: List<Track>,
    trackIndex: Int,
    favoriteIds: FavoriteIds,
    onTrackClick: ((Track) -> Unit)?,
    selectedTrackIds: Set<String>,
    onTrackAltClick: ((Track) -> Unit)?,
    onIndexClick: ((Int) -> Unit)?,
    playlistTracks: List<Track>,
    onReorder: ((Int, Int) -> Unit)?,
    visibleTracks: List<Track>,
    renderCover: @Composable (String?, Modifier) -> Unit,
    onRowAction: ((String) -> Unit)?,
    refreshing: MutableState<Boolean>,
    canReorder: Boolean,
    expandedState: MutableState<Boolean>,
    indexValue: Int,
    highlightIndex: MutableState<Int?>,
    offsetState: MutableState<Float>,
    sizeState: MutableState<Int>,
    dragLocked: Boolean,
    orderedTracks: List<Track>
) {
    // list is built with withIndex from the same visible tracks, so index equals rowIndex; both
    // are the row's visible position, and the selection keys on it.
    val index = list[rowIndex].index
    val toggleClick = remember(selection, selectedIndices, index) {
        { toggleSelection(selection, selectedIndices, index) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // refreshing is the scene's selection-mode state, so the check box shows only while
        // selecting.
        if (getRefreshingFlag(refreshing)) {
            SelectionCheck(selectedIndices.contains(index))
        }
        val contains = selectedIndices.contains(index)
        val isPlaying = playingTrackId != null && track.id == playingTrackId
        val playCount = playCounts[track.id] ?: 0
        // While selecting, a click ticks or unticks the row; otherwise it plays tracks from
        // trackIndex, the same visible position.
        val onRowClick = if (getRefreshingFlag(refreshing)) {
            toggleClick
        } else {
            remember(onTracksIndex, tracks, trackIndex) {
                { invokeListIndexCallback(onTracksIndex, tracks, trackIndex) }
            }
        }
        val isFavorite = favoriteIds.isFavorite(track.id, track.isStarred)
        // renderTrackItems passes onTrackClick as null, so rows there get no favorite button.
        val onTrackClickAction: (() -> Unit)? =
            if (onTrackClick == null) {
                null
            } else {
                remember(onTrackClick, track) {
                    { invokeTrackCallback(onTrackClick, track) }
                }
            }
        val isSelectedInSet = selectedTrackIds.contains(track.id)
        // onTrackAltClick is the per-song download action from localRowLook; it becomes TrackRow's
        // onDownload.
        val onTrackAltAction: (() -> Unit)? =
            if (onTrackAltClick == null) {
                null
            } else {
                remember(onTrackAltClick, track) {
                    { invokeTrackAltCallback(onTrackAltClick, track) }
                }
            }
        // The remove icon needs a removal callback, canReorder and the expanded state (the scene's
        // edit mode) on; it then removes by indexValue, the playlist index, not by row position.
        val gatedIndex = if (onIndexClick != null && canReorder && getExpandedState(expandedState)) onIndexClick else null
        val indexAction: (() -> Unit)? = if (gatedIndex == null) {
            null
        } else {
            remember(gatedIndex, indexValue) {
                { invokeIndexCallback(gatedIndex, indexValue) }
            }
        }
        // Numbers start at 1 for the first visible row.
        val rowNumber = rowIndex + 1
        val highlight = getCountValue(highlightIndex)
        // The dragged row is lifted above its neighbours so it draws over them while it moves.
        val zModifier = Modifier
            .zIndex(if (highlight != null && highlight == rowIndex) 1f else 0f)
        // The layer lambda reads the drag state while drawing, so a changing offset moves the row
        // through its graphics layer rather than by recomposing it.
        val translation = remember(rowIndex) {
            { scope: GraphicsLayerScope ->
                applyItemTranslation(rowIndex, highlightIndex, offsetState, scope)
            }
        }
        // Only row 0 writes the shared row height; the lambda is remembered per position.
        val sizeTracker = remember(rowIndex) {
            { size: IntSize ->
                recordContainerSize(rowIndex, sizeState, size)
            }
        }
        val measured = zModifier
            .graphicsLayer(translation)
            .onSizeChanged(sizeTracker)
        // The drag carries every id of playlistTracks (the page hands its selection) only when
        // there is more than one track. Otherwise it carries just this track's id.
        val dragModifier = measured.rockboxDragSource(
            tag = "nb.track:",
            id = track.id,
            title = track.title,
            subtitle = track.artist,
            coverArtId = track.coverArtId,
            multiselectIds = if (playlistTracks.size > 1) playlistTracks.map { it.id } else null
        )
        // Reordering needs a callback, canReorder and no dragLocked; renderTrackItems passes true
        // and false for those two, so onMove alone decides, and the scene gives it only in the
        // default order with no filter and no selection.
        val reorder = if (onReorder != null && canReorder && !dragLocked) onReorder else null
        val dragGestures = if (reorder == null) {
            null
        } else {
            // Rebuilt when the row's position, the track list or the callback changes; it shares
            // the drag index, offset and row height with every other row and becomes the drag
            // handle's modifier in TrackRowContent.
            val handler = remember(rowIndex, orderedTracks, reorder) {
                DragReorderHandler(rowIndex, highlightIndex, offsetState, orderedTracks, reorder, sizeState)
            }
            Modifier.pointerInput(rowIndex, orderedTracks.size, handler)
        }
        // rating takes the value from playCounts, which renderTrackItems fills with the ratings
        // map, so it is the star count; isUnavailable marks a ticked row with the focused
        // background.
        TrackRow(
            track = track,
            isActive = isPlaying,
            rating = playCount,
            onClick = onRowClick,
            onRemove = indexAction,
            isUnavailable = contains,
            onRowClick = toggleClick,
            onSelect = remember(selection, index, visibleTracks) {
    { mode: SelectionMode ->
                dispatchItemClick(selection, index, visibleTracks, refreshing, mode)
            } },
            coverArt = renderCover,
            modifier = dragModifier,
            extraModifier = dragGestures,
            onArtistClick = onRowAction,
            showRating = isFavorite,
            onFavorite = onTrackClickAction,
            isDownloaded = isSelectedInSet,
            onDownload = onTrackAltAction,
            trackNumber = rowNumber
        )
    }
}

// The row's handlers, as [renderTrackItem] calls them.
private fun toggleSelection(selection: SongListSelectionState<Int>, selected: Set<Int>, index: Int) =
    selection.selectAll(SelectionSets.toggle(selected, index))
/**
 * Each wrapper calls the given callback with the given arguments and nothing more.
 */
private fun invokeListIndexCallback(callback: (List<Track>, Int) -> Unit, tracks: List<Track>, index: Int) = callback(tracks, index)
private fun invokeTrackCallback(callback: (Track) -> Unit, track: Track) = callback(track)
private fun invokeTrackAltCallback(callback: (Track) -> Unit, track: Track) = callback(track)
private fun invokeIndexCallback(callback: (Int) -> Unit, index: Int) = callback(index)
private fun getExpandedState(state: MutableState<Boolean>): Boolean = state.value

/** Only the row being dragged gets the vertical offset. */
private fun applyItemTranslation(rowIndex: Int, draggedIndex: MutableState<Int?>, offset: MutableState<Float>, scope: GraphicsLayerScope) {
    if (draggedIndex.value == rowIndex) scope.translationY = offset.value
}

/** The first row's height is kept as the row height. */
private fun recordContainerSize(rowIndex: Int, rowHeight: MutableState<Int>, size: IntSize) {
    if (rowIndex == 0) rowHeight.value = size.height
}

/** A row's click in [mode] on the rows of [tracks]; while [selecting], a plain click ticks the row too. */
private fun dispatchItemClick(selection: SongListSelectionState<Int>, index: Int, tracks: List<Track>, selecting: MutableState<Boolean>, mode: SelectionMode) =
    selection.select(mode, index, tracks.indices.toList(), selecting.value)
