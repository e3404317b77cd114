package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import app.renlevo.android.model.Album
import app.renlevo.android.model.ExternalLinks
import app.renlevo.android.model.FavoriteIds
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.ScrobbleGate

/** Album grid item body for the desktop artist screen. */
internal class AlbumItemContent(
    private val albumContent: (@Composable (Album) -> Unit)?,
    private val album: Album,
    private val onClick: (Album) -> Unit,
    private val onPlay: (Album) -> Unit,
    private val onMore: (Album) -> Unit,
    private val coverContent: @Composable (String, Modifier) -> Unit,
    private val onArtistClick: (String) -> Unit,
) {
    @Composable
    fun content() {
        // A custom album body replaces the default tile entirely, so the click, play and more
        // callbacks are then not used.
        if (albumContent != null) {
            albumContent.invoke(album)
        } else {
            // Each callback is bound to this album.
            AlbumTile(
                album = album,
                onClick = { onClick(album) },
                onPlay = { onPlay(album) },
                onMore = { onMore(album) },
                coverContent = coverContent,
                onArtistClick = onArtistClick,
            )
        }
    }

    /** The body, as the Albums grid's cells ([albumGridItem]) call it. */
    @Composable
    fun renderItem() = content()
}

/**
 * The Albums grid's cell ([albumGridItem]): the album's
 * tile, a click opening it ([onOpen]), its hover button playing it, and a right click opening the album's menu:
 * Play, Play Next, Add to Queue ([LocalAlbumEnqueue]), Shuffle, Favorite, Rate, Show Artist, Show on Last.fm and
 * ListenBrainz (while [ScrobbleGate] offers them), Copy Link, Add to Playlist, Delete Download and Filter.
 * [onMore] hears the menu open at the click's point (true) and close (false). [onSelect] is the class's click,
 * which this body leaves unused.
 */
internal fun AlbumItemContent(
    onSelect: (Album) -> Unit,
    onPlay: (Album) -> Unit,
    onPlayNext: (Album) -> Unit,
    favoriteIds: FavoriteIds,
    album: Album,
    onShuffle: (Album) -> Unit,
    onFavorite: (Album) -> Unit,
    onRate: (Album) -> Unit,
    onShowArtist: (Album) -> Unit,
    onShowOnLastFm: (Album) -> Unit,
    onShowOnListenBrainz: (Album, Int) -> Unit,
    onCopyLink: (Album) -> Unit,
    onAddToPlaylist: (Album) -> Unit,
    onDelete: (Album) -> Unit,
    onFilter: (Album) -> Unit,
    onMore: (Album, Float, Float, Boolean) -> Unit,
    onOpen: (Album) -> Unit,
): AlbumItemContent = AlbumItemContent({ shown ->
    val enqueue = LocalAlbumEnqueue.current
    var entries by remember { mutableStateOf<List<MenuEntry>?>(null) }
    // pointerInput never restarts, so the press reads the menu of the latest composition (the favorite's label).
    val menu = rememberUpdatedState { buildList<MenuEntry> {
        add(MenuEntry.Item("Play") { onPlay(shown) })
        add(MenuEntry.Item("Play Next") { onPlayNext(shown) })
        enqueue?.let { add(MenuEntry.Item("Add to Queue") { it(shown) }) }
        add(MenuEntry.Item("Shuffle") { onShuffle(shown) })
        add(MenuEntry.Item(if (favoriteIds.isFavorite(shown.id, shown.isStarred)) "Unfavorite" else "Favorite") { onFavorite(shown) })
        add(MenuEntry.Item("Rate") { onRate(shown) })
        if (shown.artistId != null) add(MenuEntry.Item("Show Artist") { onShowArtist(shown) })
        ScrobbleGate.lastFmOrNull(ExternalLinks.albumUrl(shown.artist, shown.name))?.let { add(MenuEntry.Item("Show on Last.fm") { onShowOnLastFm(shown) }) }
        ScrobbleGate.listenBrainzOrNull(ExternalLinks.listenBrainzTrackUrl(null, shown.artist))?.let { add(MenuEntry.Item("Show on ListenBrainz") { onShowOnListenBrainz(shown, 0) }) }
        add(MenuEntry.Item("Copy Link") { onCopyLink(shown) })
        add(MenuEntry.Item("Add to Playlist") { onAddToPlaylist(shown) })
        add(MenuEntry.Item("Delete Download") { onDelete(shown) })
        add(MenuEntry.Item("Filter by Release Type") { onFilter(shown) })
    } }
    Box(Modifier.pointerInput(shown.id) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    val at = event.changes.first().position
                    entries = menu.value()
                    onMore(shown, at.x, at.y, true)
                }
            }
        }
    }) {
        AlbumTile(shown, onClick = { onOpen(shown) }, onPlay = { onPlay(shown) }, artwork = LocalHomeArtwork.current, withMenu = false)
        entries?.let { MenuPopup(it, onDismiss = { entries = null; onMore(shown, 0f, 0f, false) }) }
    }
}, album, onSelect, onPlay, { onMore(it, 0f, 0f, false) }, { _, _ -> }, {})

/**
 * Binds one album to the shared callbacks, so none of the tile's actions needs an album argument: the album's
 * [LibraryAlbumTile] with a full menu, at the album tile's width.
 */
@JvmName("libraryAlbumItemContent")
internal fun AlbumItemContent(
    onPlay: ((Album) -> Unit)?,
    onPlayNext: ((Album) -> Unit)?,
    onAddToQueue: ((Album) -> Unit)?,
    favoriteIds: FavoriteIds,
    album: Album,
    onAddToPlaylist: ((Album) -> Unit)?,
    onShare: ((Album) -> Unit)?,
    onShowArtist: ((Album) -> Unit)?,
    onDownload: ((Album) -> Unit)?,
    isEnabled: (Album) -> Boolean,
    onIndexSelected: ((Album, Int) -> Unit)?,
    onOpen: (Album) -> Unit,
    onFavorite: (Album) -> Unit,
    onShowLastFm: (Album) -> Unit,
    onCopyLink: (String) -> Unit,
    artworkContent: @Composable (String, Modifier) -> Unit,
    onArtistClick: (String) -> Unit,
): AlbumItemContent = AlbumItemContent({ album ->
        LibraryAlbumTile(
            album = album,
            onClick = { onOpen(album) },
            onFavorite = { onFavorite(album) },
            onLastFm = { onShowLastFm(album) },
            onPlay = onPlay?.let { { it(album) } },
            onPlayNext = onPlayNext?.let { { it(album) } },
            onAddToQueue = onAddToQueue?.let { { it(album) } },
            isFavorite = favoriteIds.isFavorite(album.id, album.isStarred),
            onAddToPlaylist = onAddToPlaylist?.let { { it(album) } },
            onShare = onShare?.let { { it(album) } },
            onShowArtist = onShowArtist?.let { { it(album) } },
            onDownload = onDownload?.let { { it(album) } },
            downloadEnabled = isEnabled(album),
            onCopyLink = onCopyLink,
            artworkContent = artworkContent,
            onArtistClick = onArtistClick,
            onIndexSelected = onIndexSelected?.let { cb -> { idx -> cb(album, idx) } },
            modifier = Modifier.constrainWidth(densityTileWidth(albumTileSpec)),
        )
    }, album, onOpen, { onPlay?.invoke(it) }, onOpen, artworkContent, onArtistClick)

/**
 * Lazy-list item (a Home shelf's album): an album tile, an optional marker in its corner (on favorite albums) and
 * an optional caption below it ([labels] by album id), drawn for an index of [albums].
 */
internal fun AlbumItemContent(albums: List<Album>, labels: Map<String, String>, colors: DesktopColors, titleOf: (Album) -> String, onAlbumClick: (String) -> Unit, onAlbumLongClick: (String) -> Unit, onAlbumDetails: ((String) -> Unit)?, onAlbumTap: (String) -> Unit, onMoreClick: (String?) -> Unit, isFavorite: (String) -> Boolean): @Composable LazyItemScope.(Int) -> Unit = { index ->
        // index must lie within albums; a wrong index throws IndexOutOfBoundsException.
        val album = albums[index]
        // Null when labels has no entry for this album id, and then no caption is drawn.
        val subtitle = labels[album.id]
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Box(contentAlignment = Alignment.TopStart) {
                // onDetails stays null when onAlbumDetails is null; otherwise it is wrapped to
                // bind this album's id. onTap and onMoreClick are passed through unbound.
                homeAlbumTile(album = album, title = titleOf(album), onClick = { onAlbumClick(album.id) }, onLongClick = { onAlbumLongClick(album.id) }, onDetails = onAlbumDetails?.let({ { it(album.id) } }), onTap = onAlbumTap, onMoreClick = onMoreClick, coverSide = homeCoverSide(tileSpacing), fonts = homeAlbumCaptionFonts())
                if (isFavorite(album.id)) {
                    // Declared after the tile in the Box, so the marker draws on top of it, pinned
                    // to the top-end corner.
                    NewAlbumDot(color = colors.accentSolid, modifier = Modifier.align(Alignment.TopEnd))
                }
            }
            if (subtitle != null) {
                val density = LocalTileScale.current
                // Width matches the cover side, so the one-line ellipsis cuts at the tile's edge.
                Text(text = subtitle, color = colors.accentSolid, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(homeCoverSide(tileSpacing)).padding(top = 2.dp), style = AppTypography.typography.subtitleStyle().copy(fontSize = density.scaledLabelSize(11f).sp, fontWeight = FontWeight.SemiBold))
            }
        }
    }
