/*
 * Renders a downloaded album, artist or playlist as a scrollable detail page: a back link, a cover
 * and title header with Play and Shuffle buttons, and a list of track rows. The page-level
 * composable derives the title, subtitle, cover id, an optional view-only sort order and optional
 * album sections from the incoming tracks, then hands each track to DownloadedRow. Each row gets a
 * context menu from buildTrackMenu, whose entries depend on which optional callbacks the caller
 * supplied. Album sections come from groupByAlbum and are built only for artist collections.
 * Sorting is offered only for playlists, so sections and sorting never apply to the same page.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ContextMenuType
import app.renlevo.android.model.MissingOnServer
import app.renlevo.android.model.SongMenuAction
import app.renlevo.android.model.SortOrder
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackGrouping
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.ProvideFittedArtworkSlot
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.buildTitle
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.rememberFittedArtworkSlot
import app.renlevo.desktop.tileClickable

/**
 * Side length of the square cover box in the detail header.
 */
private val CoverSize = 260.dp

@Composable
fun DownloadedCollectionScene(
    collectionType: CollectionType,
    tracks: List<Track>,
    currentTrackId: String?,
    onPlayFrom: (List<Track>, Int) -> Unit,
    onShuffle: (List<Track>) -> Unit,
    onBack: () -> Unit,
    artworkContent: @Composable (String?, Modifier) -> Unit,
    modifier: Modifier = Modifier,
    onTrackPlayNext: ((Track) -> Unit)? = null,
    onTrackAddToQueue: ((Track) -> Unit)? = null,
    onTrackRemoveDownload: ((Track) -> Unit)? = null,
    playlistName: String? = null,
    sortOrder: SortOrder? = null,
    onSortChange: ((SortOrder) -> Unit)? = null,
    onPlayAll: ((List<Track>) -> Unit)? = null,
) {
    val colors = DesktopThemeColors.current
    val scrollState = rememberScrollState()
    val showSort = collectionType == CollectionType.PLAYLIST && sortOrder != null
    // Keyed on sortOrder, so a new sortOrder from the caller replaces any local choice; when
    // sortOrder is null, DEFAULT is used, but sorting is hidden anyway because showSort is false.
    var currentSort by remember(sortOrder) { mutableStateOf(sortOrder ?: SortOrder.DEFAULT) }
    // Outside sortable playlists this is the same list as tracks, so artist sections and flat rows
    // index the same order; sortWithIndex yields wrapped items and only their values are kept.
    val sortedTracks = remember(tracks, currentSort, showSort) {
        if (showSort) currentSort.sortWithIndex(tracks).map { it.value } else tracks
    }
    // Album and artist titles come from the tracks themselves; a blank album name or playlist name
    // falls back to a fixed label.
    val title = when (collectionType) {
        CollectionType.ALBUM -> tracks.firstOrNull()?.album?.takeIf { it.isNotBlank() } ?: "Unknown Album"
        CollectionType.ARTIST -> TrackGrouping.resolveArtist(tracks) ?: "Unknown Artist"
        CollectionType.PLAYLIST -> playlistName?.takeIf { it.isNotBlank() } ?: "Playlist"
    }
    // Albums show the first track's artist, and the other types show a count, for example 1 gives
    // "1 track" and 12 gives "12 tracks".
    val subtitle = when (collectionType) {
        CollectionType.ALBUM -> tracks.firstOrNull()?.artist?.takeIf { it.isNotBlank() } ?: "Unknown Artist"
        else -> if (tracks.size == 1) "1 track" else "${tracks.size} tracks"
    }
    // Uses the first track that has any cover id, so a leading track without art does not leave
    // the header empty.
    val coverArtId = remember(tracks) { tracks.firstNotNullOfOrNull { it.coverArtId } }
    val sections = remember(collectionType, tracks) { sectionsFor(collectionType, tracks) }

    Box(modifier = modifier.fillMaxSize().background(colors.canvas)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = Dimens.Spacing.xLarge)
                .padding(top = Dimens.Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.xLarge),
        ) {
            // Back header
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The back link is a clickable row with rounded clipping, so the click highlight
                // follows the rounded shape.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.small))
                        .tileClickable(onBack)
                        .padding(vertical = Dimens.Spacing.xSmall),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        modifier = Modifier.size(16.dp),
                        tint = colors.textSecondary,
                    )
                    Text("Downloads", color = colors.textSecondary, style = AppTypography.body)
                }
                // Pushes the sort dropdown to the far right of the header row.
                Spacer(modifier = Modifier.weight(1f))
                if (showSort) {
                    // Picking an order updates the local sort at once and then notifies the
                    // caller, who may store it and pass it back as sortOrder.
                    Tooltip("Sort tracks (view only, the playlist itself is not changed)") {
                        val sortLabel = currentSort.label
                        OptionDropdown(
                            current = sortLabel,
                            options = SortOrder.entries,
                            label = { it.label },
                            onSelect = { order ->
                                currentSort = order
                                onSortChange?.invoke(order)
                            },
                        )
                    }
                }
            }

            // Detail header
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.xLarge),
                verticalAlignment = Alignment.Top,
            ) {
                // The same slot supplies the shape for both the shadow and the clip, so the shadow
                // outline matches the clipped cover.
                val artworkSlot = rememberFittedArtworkSlot()
                Box(
                    modifier = Modifier
                        .size(CoverSize)
                        .shadow(elevation = 20.dp, shape = artworkSlot.shape(AppShapes.card))
                        .clip(artworkSlot.shape(AppShapes.card))
                        .background(colors.elevated),
                    contentAlignment = Alignment.Center,
                ) {
                    // artworkContent is composed inside the slot provider, filling the fixed-size
                    // box and getting coverArtId, which may be null.
                    ProvideFittedArtworkSlot(artworkSlot) {
                        artworkContent(coverArtId, Modifier.fillMaxSize())
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.small)) {
                    // The boolean passed here is true only for album collections.
                    val titleText = buildTitle(
                        title,
                        collectionType == CollectionType.ALBUM,
                        colors.textPrimary,
                        AppTypography.title.fontSize,
                    )
                    Text(text = titleText, color = colors.textPrimary, maxLines = 3, style = AppTypography.title)
                    Text(text = subtitle, color = colors.textSecondary, style = AppTypography.caption)
                    Row(
                        modifier = Modifier.padding(top = Dimens.Spacing.medium),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.small),
                    ) {
                        // Play prefers onPlayAll with the whole sorted list and otherwise starts
                        // onPlayFrom at index 0; with no tracks it does nothing.
                        primaryButton(
                            "Play",
                            { if (sortedTracks.isNotEmpty()) { if (onPlayAll != null) onPlayAll(sortedTracks) else onPlayFrom(sortedTracks, 0) } },
                        )
                        // Shuffle gets the sorted list and, like Play, ignores clicks when there
                        // are no tracks.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(AppShapes.button))
                                .background(colors.buttonBackground)
                                .tileClickable { if (sortedTracks.isNotEmpty()) onShuffle(sortedTracks) }
                                .padding(horizontal = Dimens.Spacing.large, vertical = 10.dp),
                        ) {
                            Text("Shuffle", color = colors.textPrimary, style = AppTypography.body)
                        }
                    }
                }
            }

            // Track list
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Headers appear only when there is more than one album run, so an artist with a
                // single album falls through to the plain list without a heading.
                if (sections.isNotEmpty() && sections.size > 1) {
                    sections.forEachIndexed { sectionIndex, section ->
                        Text(
                            text = section.name,
                            modifier = Modifier.padding(
                                top = if (sectionIndex == 0) 0.dp else Dimens.Spacing.medium,
                                bottom = 2.dp,
                            ),
                            color = colors.textSecondary,
                            style = AppTypography.body,
                        )
                        // Rows get the unsorted tracks list and each entry's original index, so
                        // clicking plays the artist's full list from that track, not just its
                        // section.
                        section.entries.forEach { entry ->
                            DownloadedRow(
                                collectionType = collectionType,
                                track = entry.track,
                                index = entry.index,
                                tracks = tracks,
                                currentTrackId = currentTrackId,
                                onPlayFrom = onPlayFrom,
                                onTrackPlayNext = onTrackPlayNext,
                                onTrackAddToQueue = onTrackAddToQueue,
                                onTrackRemoveDownload = onTrackRemoveDownload,
                                artworkContent = artworkContent,
                            )
                        }
                    }
                } else {
                    // Here indices point into sortedTracks and that list is passed along, so
                    // playback follows the order the user sees.
                    sortedTracks.forEachIndexed { index, track ->
                        DownloadedRow(
                            collectionType = collectionType,
                            track = track,
                            index = index,
                            tracks = sortedTracks,
                            currentTrackId = currentTrackId,
                            onPlayFrom = onPlayFrom,
                            onTrackPlayNext = onTrackPlayNext,
                            onTrackAddToQueue = onTrackAddToQueue,
                            onTrackRemoveDownload = onTrackRemoveDownload,
                            artworkContent = artworkContent,
                        )
                    }
                }
            }
            // Bottom spacer so the last row is not flush with the window edge when scrolled to the
            // end.
            Spacer(modifier = Modifier.height(Dimens.Spacing.xxLarge))
        }
        // The scrollbar is drawn inside the outer Box and reads the same scroll state as the
        // Column.
        AutoHideScrollbar(this, scrollState)
    }
}

/**
 * Shows one track as a SongRow wrapped in a context menu area; index must be a position in tracks,
 * because both the click and the menu's Play call onPlayFrom(tracks, index).
 */
@Composable
private fun DownloadedRow(
    collectionType: CollectionType,
    track: Track,
    index: Int,
    tracks: List<Track>,
    currentTrackId: String?,
    onPlayFrom: (List<Track>, Int) -> Unit,
    onTrackPlayNext: ((Track) -> Unit)?,
    onTrackAddToQueue: ((Track) -> Unit)?,
    onTrackRemoveDownload: ((Track) -> Unit)?,
    artworkContent: @Composable (String?, Modifier) -> Unit,
) {
    // Passed as a function rather than a built list, so the menu entries are only created when
    // RenleVoContextMenuArea calls it.
    val menuBuilder: () -> List<MenuEntry> = {
        buildTrackMenu(
            onTrackPlayNext = onTrackPlayNext,
            onTrackAddToQueue = onTrackAddToQueue,
            onTrackRemoveDownload = onTrackRemoveDownload,
            onPlayFrom = onPlayFrom,
            tracks = tracks,
            index = index,
            track = track,
        )
    }
    RenleVoContextMenuArea(menuBuilder) {
        // A null currentTrackId never marks a row as current; inside albums the artist is shown
        // only when it differs from the album artist, and rows on this page are always flagged as
        // downloaded.
        SongRow(
            track = track,
            index = index,
            isCurrent = currentTrackId != null && track.id == currentTrackId,
            onClick = { onPlayFrom(tracks, index) },
            artworkContent = artworkContent,
            showArtist = collectionType != CollectionType.ALBUM || track.artist != track.albumArtist,
            isDownloaded = true,
            missingLabel = MissingOnServer.missingLabel(track.missingOnServerSince, null, null),
            inAlbum = collectionType == CollectionType.ALBUM,
        )
    }
}

/** Album sections are only shown for artist collections. */
fun sectionsFor(collectionType: CollectionType, tracks: List<Track>): List<AlbumRun> =
    if (collectionType == CollectionType.ARTIST) groupByAlbum(tracks) else emptyList()

/** Groups consecutive tracks of the same album, keeping each track's original index. */
fun groupByAlbum(tracks: List<Track>): List<AlbumRun> {
    // Collects runs in one pass, with entries holding the run in progress until flush moves it
    // into sections.
    val sections = mutableListOf<AlbumRun>()
    var currentKey: String? = null
    val entries = mutableListOf<AlbumRun.Entry>()
    // Ends the current run. The null-key check skips the very first key change, when nothing has
    // been collected yet.
    fun flush() {
        if (currentKey != null && entries.isNotEmpty()) {
            // The section is named after its first track's album, with a fixed label for blank or
            // missing names.
            val name = entries.first().track.album?.takeIf { it.isNotBlank() } ?: "Unknown Album"
            // toList copies the entries before clear empties the shared buffer for the next run.
            sections += AlbumRun(name, entries.toList())
            entries.clear()
        }
    }
    // Only adjacent tracks are merged, so albums A, A, B, A give three sections holding indices
    // [0, 1], [2] and [3].
    tracks.forEachIndexed { index, track ->
        val key = track.albumId ?: "name:${track.album.orEmpty()}"
        if (currentKey != key) {
            flush()
            currentKey = key
        }
        entries += AlbumRun.Entry(index, track)
    }
    // Emits the last run, which no key change would otherwise close; an empty track list yields no
    // sections.
    flush()
    return sections
}

/**
 * Play is always present, while Play Next, Add to Queue and Remove Download each appear only when
 * their callback is non-null; the registry builds the final items for the downloaded-song menu
 * type.
 */
private fun buildTrackMenu(
    onTrackPlayNext: ((Track) -> Unit)?,
    onTrackAddToQueue: ((Track) -> Unit)?,
    onTrackRemoveDownload: ((Track) -> Unit)?,
    onPlayFrom: (List<Track>, Int) -> Unit,
    tracks: List<Track>,
    index: Int,
    track: Track,
): List<MenuEntry> = ContextMenuRegistry().apply {
    addItem(SongMenuAction.PLAY, MenuEntry.Item("Play") { onPlayFrom(tracks, index) })
    if (onTrackPlayNext != null) {
        addItem(SongMenuAction.PLAY_NEXT, MenuEntry.Item("Play Next") { onTrackPlayNext(track) })
    }
    if (onTrackAddToQueue != null) {
        addItem(SongMenuAction.ADD_TO_QUEUE, MenuEntry.Item("Add to Queue") { onTrackAddToQueue(track) })
    }
    if (onTrackRemoveDownload != null) {
        // Remove Download is registered under the DOWNLOAD action key.
        addItem(SongMenuAction.DOWNLOAD, MenuEntry.Item("Remove Download") { onTrackRemoveDownload(track) })
    }
}.buildItems(ContextMenuType.DESKTOP_DOWNLOADED_SONG)
