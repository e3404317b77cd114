/*
 * Renders the desktop songs table: a header row of sortable columns above a lazy list of track
 * rows, plus a List/Table toggle and the context-menu builder for song rows. SongsTable reads the
 * sort from state.selection, sorts the incoming songs with SongSort.sorted, and remembers the
 * result keyed on both. A header tap writes a new selection, so the rows recompose in the new
 * order. The header and the rows size each column the same way: weights from defaultWidth, with
 * the fixed durationColumnWidth for duration, so cells sit under their headers. buildTrackMenu
 * returns a short fixed menu for several tracks, or action-keyed entries filtered through the menu
 * options for one track.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.MediaKind
import app.renlevo.android.model.MenuAction
import app.renlevo.android.model.MusicBrainzLinks
import app.renlevo.android.model.SongColumn
import app.renlevo.android.model.SongSort
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress

/**
 * Small "List / Table" view toggle: two icon segments, the active one drawn on
 * an inverted background. Tapping the inactive segment reports its value
 * through [onSwitch].
 */
@Composable
fun SongsViewSwitch(selected: Boolean, onSwitch: (Boolean) -> Unit) {
    // Theme colours are looked up on each composition, so a theme change restyles the toggle on
    // its next recomposition.
    val colors = DesktopThemeColors.getColors()
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.containerRadius))
            .background(colors.controlBackground)
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each pair is a segment value and its icon label. A selected value of true means the
        // Table segment is active, and false means List.
        listOf(false to "List", true to "Table").forEach { (value, label) ->
            val active = value == selected
            Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(AppShapes.itemRadius))
                        .background(if (active) colors.inverseBackground else Color.Transparent)
                        .onPress {
                            // A tap on the segment that is already active is ignored, so onSwitch
                            // fires only when the value actually changes.
                            if (!active) {
                                onSwitch(value)
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (value) Icons.Filled.TableChart else Icons.AutoMirrored.Filled.FormatListBulleted,
                    contentDescription = label,
                    modifier = Modifier.size(15.dp),
                    tint = if (active) colors.onInverseBackground else colors.textSecondary
                )
            }
        }
    }
}

/**
 * These are relative weights, not pixels. They share the row width left after the fixed duration
 * column and spacing. The three sum to 700, so TITLE gets 280/700 = 40%, ALBUM about 31% and
 * ARTIST about 29%.
 */
private fun SongColumn.defaultWidth(): Float = when (this) {
    SongColumn.TITLE -> 280f
    SongColumn.ARTIST -> 200f
    SongColumn.ALBUM -> 220f
    // DURATION is laid out with the fixed [durationColumnWidth] instead.
    SongColumn.DURATION -> 0f
}

/** Format seconds as M:SS or H:MM:SS. */
fun formatDuration(seconds: Int?): String {
    // Null, zero and negative durations all give an empty string, so the duration cell stays blank
    // rather than showing 0:00.
    if (seconds == null || seconds <= 0) {
        return ""
    }
    // Example: 3725 seconds gives h = 1, m = 125 / 60 = 2 and s = 5, which formats as "1:02:05".
    // With 185 seconds, h is 0 and the result is "3:05". In the M:SS form the minutes are not
    // zero-padded.
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return if (h > 0) {
        "%d:%02d:%02d".format(
            h,
            m,
            s
        )
    } else {
        "%d:%02d".format(m, s)
    }
}

/**
 * A dense song table. Tapping a column header updates the sort, a chevron shows
 * the current direction; the current sort is applied via [SongSort.sorted].
 */
@Composable
fun SongsTable(
    songs: List<Track>,
    state: SongsState,
    onPlay: (List<Track>, Int) -> Unit,
    onDeleteRequest: () -> Unit,
    modifier: Modifier = Modifier,
    onPlayNext: ((List<Track>) -> Unit)? = null,
    onAddToQueue: ((List<Track>) -> Unit)? = null,
    onAddToPlaylist: ((List<Track>, String) -> Unit)? = null,
    onPlayFromPlaylist: ((Track) -> Unit)? = null,
    onShowAlbum: ((Track) -> Unit)? = null,
    onShowArtist: ((Track) -> Unit)? = null,
    onShowMusicBrainz: ((String) -> Unit)? = null,
    onRefreshLyrics: ((Track) -> Unit)? = null,
    onRate: ((List<Track>, Int, (List<Track>) -> List<Track>) -> Unit)? = null,
    selectable: Boolean = false,
) {
    val colors = DesktopThemeColors.getColors()
    val sort = state.selection
    // The sorted copy is recomputed only when the songs list or the sort changes. It is not
    // recomputed on every recomposition, such as during scrolling.
    val sorted =
        remember(songs, sort) {
            SongSort.sorted(sort, songs)
        }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                .padding(horizontal = Dimens.horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(Dimens.columnSpacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This reserves leading space in the header whenever the rows draw a leading mark,
            // which happens when LocalTagSet is non-empty. It keeps the header columns in line
            // with the row cells.
            if (LocalTagSet.current.isNotEmpty()) Spacer(Modifier.width(16.dp))
            // Headers follow SongColumn.entries order, the same order the row cells use below.
            // Reordering the enum therefore moves headers and cells together.
            SongColumn.entries.forEach { column ->
                val active = sort?.column == column
                // A header tap stores SongSort.copyWith(state.selection, column) back on state.
                // That changes sort and invalidates the remembered sorted list.
                Row(
                    modifier =
                        (if (column ==
                            SongColumn.DURATION) {
                                Modifier.width(
                                    durationColumnWidth
                                )
                            } else {
                                Modifier.weight(column.defaultWidth())
                            }
                        ).onPress { state.selection = SongSort.copyWith(state.selection, column) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With fill = false, the label takes only the width it needs and ellipsizes
                    // when space is short, which leaves room for the chevron beside it.
                    Text(
                        text = column.label,
                        modifier = Modifier.weight(1f, fill = false),
                        color = if (active) colors.textPrimary else colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = AppTypography.header
                    )
                    // sort cannot be null inside this branch, because active is true only when
                    // sort?.column equals a non-null column.
                    if (active) {
                        androidx.compose.material3.Icon(
                            imageVector = if (sort!!.ascending) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            contentDescription = if (sort.ascending) "Sorted ascending" else "Sorted descending",
                            modifier = Modifier.size(14.dp),
                            tint = colors.textSecondary
                        )
                    }
                }
            }
        }
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.outline.copy(alpha = 0.25f))
        )
        // The scroll state lives on SongsState rather than in this composable, so the scroll
        // position lasts as long as that state object does.
        val listState = state.listState
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = listState,
            contentPadding = PaddingValues(bottom = Dimens.listBottomPadding)
        ) {
            // Each row's index refers to the sorted list. Every play callback receives sorted
            // together with that index, never the unsorted songs.
            itemsIndexed(sorted) { index, track ->
                // A row's context menu acts on the selected songs (the state's songPage) when the row is among them.
                val rate = onRate?.let { rate -> { tracks: List<Track>, stars: Int -> rate(tracks, stars) { it } } }
                // A selectable table's row selects on a click (Ctrl toggles, Shift extends) and plays on a double click.
                if (selectable) {
                    // Selectable tables hand the whole row, including its click handling, over to
                    // SongRowContent.renderItem for this index.
                    with(SongRowContent(sorted, sorted, {}, state, onPlay, onAddToQueue, onPlayNext, onAddToPlaylist, onShowAlbum, onShowArtist,
                        onPlayFromPlaylist, onRefreshLyrics, rate, colors, null, sort)) { renderItem(index) }
                } else RenleVoContextMenuArea({
                    // In non-selectable tables, the right-click menu items for this row come from
                    // TrackRowsBuilder, built over the sorted list at this index.
                    TrackRowsBuilder(sorted, state, index, onPlayNext, onAddToQueue, onAddToPlaylist, onPlayFromPlaylist, onShowAlbum, onShowArtist,
                        onShowMusicBrainz, onRefreshLyrics, onPlay, rate).build()
                }) {
                // A single press anywhere on the row plays the whole sorted list, starting at this
                // row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onPress { onPlay(sorted, index) }
                        .padding(horizontal = Dimens.horizontalPadding),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.columnSpacing),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val popular = LocalTagSet.current
                    // The leading mark appears only when the tag set is non-empty. This is the
                    // same condition as the header spacer.
                    if (popular.isNotEmpty()) PopularFlameMark(app.renlevo.android.model.FlameState.resolve(track.id, popular), 14.dp, 16.dp)
                    SongColumn.entries.forEach { column ->
                        val text = when (column) {
                            SongColumn.TITLE -> track.title
                            SongColumn.ARTIST -> track.artist.orEmpty()
                            SongColumn.ALBUM -> track.album.orEmpty()
                            SongColumn.DURATION -> formatDuration(track.duration)
                        }
                        // The cell of the column currently sorted by is drawn in the primary text
                        // colour. The other cells use the secondary colour.
                        TableCell(
                            text = text,
                            color = if (sort?.column == column) colors.textPrimary else colors.textSecondary,
                            modifier = if (column == SongColumn.DURATION) {
                                Modifier.width(durationColumnWidth)
                            } else {
                                Modifier.weight(column.defaultWidth())
                            }
                        )
                    }
                }
                }
            }
        }
    }
}

/** Single-line, ellipsized text cell of a table row. */
@Composable
internal fun TableCell(text: String, color: Color, modifier: Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = AppTypography.body
    )
}

/**
 * Build the context menu items for a song based on the selection size.
 * Single track includes all detail entries; multiple tracks show a simplified menu.
 */
fun buildTrackMenu(
    tracks: List<Track>,
    onPlay: (List<Track>) -> Unit,
    onPlayNext: ((List<Track>) -> Unit)? = null,
    onAddToQueue: ((List<Track>) -> Unit)? = null,
    onAddToPlaylist: ((List<Track>, String) -> Unit)? = null,
    onPlayFromPlaylist: ((Track) -> Unit)? = null,
    onShowAlbum: ((Track) -> Unit)? = null,
    onShowArtist: ((Track) -> Unit)? = null,
    onShowMusicBrainz: ((String) -> Unit)? = null,
    onRate: ((List<Track>, Int) -> Unit)? = null,
    onRefreshLyrics: ((Track) -> Unit)? = null,
    menuOptions: app.renlevo.android.model.MenuOptions = MenuConfigDefaults.getDefault()
): List<MenuEntry> {
    // An empty selection yields no menu at all.
    if (tracks.isEmpty()) {
        return emptyList()
    }
    val allTracks = tracks
    // Empty lists were already handled above, so null here means two or more tracks, and the
    // simplified multi-track menu is used.
    val track = allTracks.singleOrNull()
    if (track == null) {
        // listOfNotNull drops the entries whose callback is null, but it keeps both Dividers. With
        // only onPlay supplied, the menu is Play, Divider, Divider. Add to Playlist passes the
        // count as text, for example "3 songs".
        return listOfNotNull(
            MenuEntry.Item("Play") { onPlay(allTracks) },
            MenuEntry.Divider,
            onPlayNext?.let { fn -> MenuEntry.Item("Play Next") { fn(allTracks) } },
            onAddToQueue?.let { fn -> MenuEntry.Item("Add to Queue") { fn(allTracks) } },
            MenuEntry.Divider,
            onAddToPlaylist?.let { fn -> MenuEntry.Item("Add to Playlist") { fn(allTracks, "${allTracks.size} songs") } },
            onRate?.let { fn ->
                MenuEntry.Submenu(
                    label = "Rate",
                    entries = ratingItemsFor { fn(allTracks, it) }
                )
            }
        )
    } else {
        // Entries are registered per action; the menu options decide what is shown and in which order.
        val builder = ContextMenuBuilder()
        // Save to Library is registered for every single track. Whether it is shown is left to the
        // menu options in build.
        builder.addItem(
            MenuAction.SAVE_TO_LIBRARY,
            SaveToLibraryMenu.createMenuItem(track.id, MediaKind.SONG)
        )
        builder.addItem(MenuAction.PLAY, MenuEntry.Item("Play") { onPlay(allTracks) })
        if (onPlayNext != null) {
            builder.addItem(MenuAction.PLAY_NEXT, MenuEntry.Item("Play Next") { onPlayNext(allTracks) })
        }
        if (onAddToQueue != null) {
            builder.addItem(MenuAction.ADD_TO_QUEUE, MenuEntry.Item("Add to Queue") { onAddToQueue(allTracks) })
        }
        // For a single track, the second argument is the track's title, unlike the count text used
        // in the multi-track menu.
        if (onAddToPlaylist != null) {
            builder.addItem(
                MenuAction.ADD_TO_PLAYLIST,
                MenuEntry.Item("Add to Playlist") { onAddToPlaylist(allTracks, track.title) }
            )
        }
        // The two song-path items are registered only when onPlayFromPlaylist is supplied, even
        // though they do not call it.
        if (onPlayFromPlaylist != null) {
            builder.addItem(
                MenuAction.PLAY_FROM_PLAYLIST,
                MenuEntry.Item("Play from Playlist") { onPlayFromPlaylist(track) }
            )
            builder.addItem(
                MenuAction.SONG_PATH,
                PlaylistMenuFactory.createSongPathItem(track)
            )
            builder.addItem(
                MenuAction.SONG_PATH_TO_HERE,
                PlaylistMenuFactory.createSongPathHereItem(track)
            )
        }
        // Ratings apply to allTracks, which here holds just this one track.
        if (onRate != null) {
            builder.addItem(
                MenuAction.RATE,
                MenuEntry.Submenu(label = "Rate", entries = ratingItemsFor { onRate(allTracks, it) })
            )
        }
        // Show Album also needs an albumId, so tracks without an album get no album entry.
        if (onShowAlbum != null && track.albumId != null) {
            builder.addItem(MenuAction.SHOW_ALBUM, MenuEntry.Item("Show Album") { onShowAlbum(track) })
        }
        // The entry reports a chosen artist id, and the track is copied with that artistId before
        // onShowArtist is called. The callback therefore sees the artist that was picked.
        if (onShowArtist != null) {
            builder.addItem(
                MenuAction.SHOW_ARTIST,
                artistMenuEntry(track) { artistId -> onShowArtist(track.copy(artistId = artistId)) }
            )
        }
        if (onShowMusicBrainz != null) {
            // The item is added only when a URL comes back. When url returns null, no MusicBrainz
            // entry appears.
            val mbUrl = MusicBrainzLinks.url(MusicBrainzLinks.MusicBrainzEntityType.RECORDING, track.musicBrainzId)
            if (mbUrl != null) {
                builder.addItem(MenuAction.SHOW_ON_MUSICBRAINZ, MenuEntry.Item("Show on MusicBrainz") { onShowMusicBrainz(mbUrl) })
            }
        }
        // Ids prefixed with "radio:" get neither lyric action.
        if (onRefreshLyrics != null && !track.id.startsWith("radio:")) {
            builder.addItem(MenuAction.REFRESH_LYRICS, MenuEntry.Item("Refresh Lyrics") { onRefreshLyrics(track) })
            builder.addItem(MenuAction.FLAG_LYRICS, flagLyricsMenuItem(track))
        }
        // The builder receives the screen and menuOptions. Registration order here does not fix
        // the shown order, since the options decide which entries appear and where.
        return builder.build(
            app.renlevo.android.model.MenuScreen.DESKTOP_SONGS_TABLE,
            menuOptions
        )
    }
}

// Fixed width of the duration column, shared by the header and the rows.
internal val durationColumnWidth: androidx.compose.ui.unit.Dp =
    70.dp
