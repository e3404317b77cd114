/*
 * Fills a lazy grid with search results. For each category that availableCategories returns, it
 * adds a header and then that category's items, with each item wired to the caller's callbacks. If
 * there are lyric matches, they come last. Most click and play actions call onRefresh before the
 * specific callback. Song rows share selectionA and lyric rows share selectionB, and each row
 * builds its queue from its own list. A context menu wraps a song or lyric row only when trackMenu
 * is given, while artist tiles always get one.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppSpacing
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography

// Adds a header and the items of each available category, followed by the lyric matches.
internal fun LazyGridScope.addSearchSections(
    results: SearchResults,
    lyrics: List<LyricSearchHit>,
    genres: List<Genre>,
    playlists: List<Playlist>,
    onArtistClick: (Artist) -> Unit,
    onAlbumClick: (Album) -> Unit,
    onAlbumPlay: (Album) -> Unit,
    onTracksAction: (Int, List<Track>) -> Unit,
    onNameClick: (String) -> Unit,
    onGenreClick: ((Genre) -> Unit)?,
    onPlaylistClick: ((Playlist) -> Unit)?,
    onPlaylistPlay: ((Playlist) -> Unit)?,
    onRefresh: () -> Unit,
    trackMenu: ((Track, () -> Unit) -> List<MenuEntry>)?,
    albumContent: @Composable (Album) -> Unit,
    textContent: @Composable (String, Modifier) -> Unit,
    selectionA: SongListSelectionState<String>,
    selectionB: SongListSelectionState<String>,
) {
    // The returned list decides which sections appear and in what order. A category that is left
    // out gets neither a header nor items.
    val categories = availableCategories(results, genres, playlists)
    for (category in categories) {
        // Enum names are distinct, so each header key is unique. The key must also not clash with
        // any item key in the grid, because a lazy grid rejects duplicate keys.
        item(key = "header-${category.name}", span = { sectionSpan(this) }) {
            SectionItem(category, this)
        }

        when (category) {
            SearchTab.ARTISTS -> {
                // artistKey supplies stable keys so tiles keep their state when results change.
                items(results.artists, key = { artistKey(it) }) { artist ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // If rememberGridTileSize yields null, gridTileSize adds no width and the
                        // tile takes the cell's width.
                        Box(Modifier.gridTileSize(rememberGridTileSize(ArtistItemWidth))) {
                            // The menu lambda is keyed on the artist and both callbacks. It is
                            // rebuilt only when one of them changes, not on every recomposition.
                            val menu = remember(artist, onRefresh, onArtistClick) {
                                { artistMenu(artist, onRefresh, onArtistClick) }
                            }
                            ContextMenuBox(menu) {
                                // When ArtistSection passes a null id, textContent receives the
                                // artist's own id instead.
                                ArtistSection(artist, onRefresh, onArtistClick) { id, modifier -> textContent(id ?: artist.id, modifier) }.render()
                            }
                        }
                    }
                }
            }

            SearchTab.ALBUMS -> {
                items(results.albums, key = { albumKey(it) }) { album ->
                    macGridTileCell {
                        AlbumSection(albumContent, album, onRefresh, onAlbumClick, onAlbumPlay, textContent, onNameClick)
                    }
                }
            }
            // The subtitle is null when songCount is null. Otherwise a count of 1 gives "1 song"
            // and a count of 1234 gives "1,234 songs", using the default locale's grouping. With
            // no onGenreClick, the row gets no click action.
            SearchTab.GENRES -> {
                items(
                    genres,
                    key = { genreKey(it) },
                    span = { genreSpan(this, it) },
                ) { genre ->
                    SearchResultRow(
                        Icons.Filled.QueueMusic,
                        genre.name,
                        genre.songCount?.let { count ->
                            if (count == 1) "1 song" else "%,d songs".format(count)
                        },
                        if (onGenreClick == null) null else remember(onRefresh, onGenreClick, genre) {
                            { onRefresh(); onGenreClick(genre) }
                        },
                    )
                }
            }

            // The click slot and the play slot are each null when their callback is absent, so a
            // row can open, play, both or neither.
            SearchTab.PLAYLISTS -> {
                items(
                    playlists,
                    key = { playlistKey(it) },
                    span = { playlistSpan(this, it) },
                ) { playlist ->
                    SearchResultRow(
                        Icons.Filled.PlaylistPlay,
                        playlist.name,
                        PlaylistSummaryFormatter.formatTrackCount(playlist.songCount),
                        if (onPlaylistClick == null) null else remember(onRefresh, onPlaylistClick, playlist) {
                            { onRefresh(); onPlaylistClick(playlist) }
                        },
                        if (onPlaylistPlay == null) null else remember(onRefresh, onPlaylistPlay, playlist) {
                            { onRefresh(); onPlaylistPlay(playlist) }
                        },
                    )
                }
            }

            // Each row plays the full list of found tracks, starting at its own index. Clicking
            // the third row, for example, calls onTracksAction(2, results.tracks).
            SearchTab.SONGS -> {
                itemsIndexed(
                    results.tracks,
                    key = { index, track -> trackKey(index, track) },
                    span = { index, track -> trackSpan(this, index, track) },
                ) { i, track ->
                    val onPlay = remember(onRefresh, onTracksAction, i, results) {
                        { onRefresh(); onTracksAction(i, results.tracks) }
                    }
                    // The queue depends on selectionA, this track and all found tracks. It is also
                    // a key of the menu's remember, so the menu lambda is rebuilt whenever the
                    // queue changes.
                    val queue = TrackQueueBuilder.build(selectionA, track, results.tracks)
                    val row = @Composable {
                        SearchTrackRow(track, i, onPlay, textContent, selectionA, queue, results).renderRow()
                    }
                    // Without a trackMenu, the row renders without a right-click menu.
                    if (trackMenu != null) {
                        val menu = remember(queue, trackMenu, track, onPlay) {
                            { trackMenuEntries(queue, trackMenu, track, onPlay) }
                        }
                        ContextMenuBox(menu) { row() }
                    } else {
                        row()
                    }
                }
            }
        }
    }

    // The lyrics label and its rows are added only when there is at least one hit. The label's
    // span comes from albumSpan.
    if (lyrics.isNotEmpty()) {
        item(key = "section-lyrics", span = { albumSpan(this) }) {
            SearchSceneFixedContent.lyricsLabel(this)
        }
        // lyricKey receives the index as well as the hit, so two hits on the same track can still
        // get distinct keys.
        itemsIndexed(
            lyrics,
            key = { index, hit -> lyricKey(index, hit) },
            span = { index, hit -> lyricSpan(this, index, hit) },
        ) { index, item ->
            val tracks = lyrics.map { it.track }
            // tracks is rebuilt by each item, but Kotlin lists compare by content, so an equal
            // list keeps the remembered lambda. Playing a hit starts the lyric tracks at that
            // hit's position.
            val onPlay = remember(onRefresh, onTracksAction, index, tracks) {
                { onRefresh(); onTracksAction(index, tracks) }
            }
            // Lyric rows draw their queue from selectionB and the lyric tracks, so their selection
            // stays apart from the song rows above.
            val queue = TrackQueueBuilder.build(selectionB, item.track, tracks)
            val row = @Composable {
                SearchSectionContent(item, index, onPlay, textContent, selectionB, queue, tracks).renderSection()
            }
            // The Column places the matched lyric line under the track row.
            Column {
                if (trackMenu != null) {
                    val menu = remember(queue, trackMenu, item, onPlay) {
                        { trackMenuEntries(queue, trackMenu, item.track, onPlay) }
                    }
                    ContextMenuBox(menu) { row() }
                } else {
                    row()
                }
                // The matched line shows as one italic line, indented 64dp at the start and cut
                // with an ellipsis when it overflows.
                Text(
                    item.line,
                    style = AppTypography.body.copy(fontStyle = FontStyle.Italic),
                    color = AppTheme.colors.secondaryText,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 64.dp, end = AppSpacing.horizontal, bottom = AppSpacing.vertical),
                    maxLines = 1,
                )
            }
        }
    }
}

/** The width of an artist tile at the grid's density; no width leaves the cell's own. */
private fun Modifier.gridTileSize(width: Dp?): Modifier = if (width != null) width(width) else this

/** An artist's menu: Show Artist, after the search is kept among the recent ones. */
private fun artistMenu(artist: Artist, onRefresh: () -> Unit, onArtistClick: (Artist) -> Unit): List<MenuEntry> =
    listOf(MenuEntry.Item("Show Artist") { onRefresh(); onArtistClick(artist) })

/** The caller's menu for a found song. */
private fun trackMenuEntries(queue: List<Track>, trackMenu: (Track, () -> Unit) -> List<MenuEntry>, track: Track, onPlay: () -> Unit): List<MenuEntry> =
    trackMenu(track, onPlay)

/** [content] with [entries] as its right-click menu. */
@Composable
private fun ContextMenuBox(entries: () -> List<MenuEntry>, content: @Composable () -> Unit) =
    RenleVoContextMenuArea(entries, content = content)

/** A grid cell holding one tile at the cell's width. */
@Composable
internal fun macGridTileCell(content: @Composable () -> Unit) = Box(Modifier.fillMaxWidth()) { content() }

/** A found album as a tile: a click opens it, its play button plays it, its artist searches for the artist. */
@Composable
private fun AlbumSection(
    albumContent: @Composable (Album) -> Unit,
    album: Album,
    onRefresh: () -> Unit,
    onAlbumClick: (Album) -> Unit,
    onAlbumPlay: (Album) -> Unit,
    textContent: @Composable (String, Modifier) -> Unit,
    onNameClick: (String) -> Unit,
) {
    // Opening and playing the album call onRefresh first. A click on the artist passes the
    // artist's name to onNameClick without onRefresh, and does nothing when the album has no
    // artist. Artwork falls back to the album's id when no id is given.
    AlbumTile(
        album, onClick = { onRefresh(); onAlbumClick(album) }, onPlay = { onRefresh(); onAlbumPlay(album) },
        onArtistClick = { album.artist?.let(onNameClick) }, artwork = { id, modifier -> textContent(id ?: album.id, modifier) },
    )
}
