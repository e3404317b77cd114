package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.CardDensity
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.GridCaptionFonts
import app.renlevo.desktop.LocalSummaryStyle
import app.renlevo.android.model.QuickPlayExtra
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.tileClickable

/**
 * Home: Shuffle All, then the album shelves ([HomeShelf], each a row of album tiles) and the
 * song shelves (a title and its songs). Empty shelves are left out; with none at all it says so.
 */
@Composable
fun HomeScene(
    shelves: List<HomeShelf>,
    songShelves: List<Pair<String, List<Track>>>,
    onShuffleAll: () -> Unit,
    onAlbumClick: (Album) -> Unit,
    onAlbumPlay: (Album) -> Unit,
    onPlaySongs: (List<Track>, Int) -> Unit,
    artwork: (@Composable (String?, Modifier) -> Unit)? = null,
    onPlayMode: ((PlayMode) -> Unit)? = null,
    continueContent: (@Composable () -> Unit)? = null,
    pinnedContent: (@Composable () -> Unit)? = null,
    quickPlayExtras: List<QuickPlayExtra> = emptyList(),
    onQuickPlayExtra: (QuickPlayExtra) -> Unit = {},
    onEditQuickPlay: (() -> Unit)? = null,
    onRemoveQuickPlayExtra: (QuickPlayExtra) -> Unit = {},
    randomAlbumRadio: MenuEntry? = null,
    sections: List<HomeSection> = HomeSection.entries,
    sectionContent: Map<HomeSection, @Composable () -> Unit> = emptyMap(),
    songShelfSections: Map<String, HomeSection> = emptyMap(),
    /** The section of an album shelf of no [ShelfKind], by its title. */
    shelfSections: Map<String, HomeSection> = emptyMap(),
    density: CardDensity = CardDensity.default,
    onCustomize: (() -> Unit)? = null,
    isLoading: Boolean = false,
    /** A song's own menu on the song shelves, with what plays the shelf from it. */
    songMenu: ((Track, () -> Unit) -> List<MenuEntry>)? = null,
    /** The song shelves' hearts, Play Next, queue marks and plays. */
    songMixer: MixResolver? = null,
    /** Opens an artist by id (Show Artist of the album shelves' menu). */
    onArtistClick: ((String) -> Unit)? = null,
    /** The song the player plays: its row on the song shelves shows the play mark. */
    currentTrackId: String? = null,
) {
    val colors = DesktopThemeColors.colors
    val listState = rememberLazyListState()
    // A shelf's title opens all its albums in the album grid sheet, over Home.
    var openShelf by remember { mutableStateOf<HomeShelf?>(null) }
    val albumShelves = shelves.filter { it.albums.isNotEmpty() }
    val trackShelves = songShelves.filter { it.second.isNotEmpty() }
    // The saved layout: [sections] are the shown sections in their order; a shelf of a section
    // comes at its section's place, and a shelf of no section after them all.
    val sectionOf = { shelf: HomeShelf -> HomeSection.entries.firstOrNull { shelf.kind != null && it.sortMode == shelf.kind } ?: shelfSections[shelf.displayTitle] }
    fun LazyListScope.albumShelfItems(list: List<HomeShelf>) = items(list, key = { "shelf-${it.displayTitle}" }) { shelf ->
        Column(verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
            Text(shelf.displayTitle, Modifier.tileClickable { openShelf = shelf }, style = AppTypography.titleMedium, color = colors.textPrimary)
            PagedShelfRow(horizontalArrangement = Arrangement.spacedBy(Dimens.medium)) {
                // The shelf tile: a click opens the album, its play button and menu play it, its menu's
                // More opens it and Show Artist opens its artist; a dot marks the favorite albums.
                val byId = shelf.albums.associateBy { it.id }
                val tile = AlbumItemContent(shelf.albums, emptyMap(), colors, { it.name }, { byId[it]?.let(onAlbumClick) },
                    { byId[it]?.let(onAlbumPlay) }, null, { onArtistClick?.invoke(it) }, { id -> byId[id]?.let(onAlbumClick) }, { byId[it]?.isStarred == true })
                items(shelf.albums.size, key = { shelf.albums[it].id }) { CompositionLocalProvider(LocalHomeArtwork provides artwork) { tile(this, it) } }
            }
        }
    }
    fun LazyListScope.trackShelfItems(list: List<Pair<String, List<Track>>>) = items(list, key = { "songs-${it.first}" }) { (title, songs) ->
        Column(verticalArrangement = Arrangement.spacedBy(Dimens.xSmall)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = AppTypography.titleMedium, color = colors.textPrimary)
                primaryButton("Play", { onPlaySongs(songs, 0) }, primary = false)
            }
            // The song items (TrackGridItemThird, as an artist's Popular songs): the heart, Play Next, the queue
            // mark and the plays of [songMixer], the song's menu ([songMenu], the selection's where it holds the song); a click plays the shelf from the song.
            val shown = songs.take(6)
            val selection = rememberSongListSelection<String>(shown)
            val rows = TrackGridItemThird(shown, { _, index -> onPlaySongs(songs, index) }, shown, selection, songMenu,
                { id, modifier -> artwork?.invoke(id, modifier) }, songMixer ?: MixResolver(FavoriteIds.Empty, null, emptySet(), null, emptyMap()), null)
            LazyVerticalGrid(GridCells.Fixed(1), Modifier.heightIn(max = 64.dp * shown.size), userScrollEnabled = false) {
                items(shown.size) { CompositionLocalProvider(LocalCurrentTrackId provides currentTrackId) { rows.renderItem(this, it) } }
            }
        }
    }
    CompositionLocalProvider(LocalTileScale provides density) {
    Box(Modifier.fillMaxSize().background(colors.canvas)) {
        LazyColumn(state = listState, contentPadding = PaddingValues(Dimens.medium), verticalArrangement = Arrangement.spacedBy(Dimens.large),
            modifier = Modifier.fillMaxSize()) {
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Home", style = AppTypography.titleLarge, color = colors.textPrimary)
                    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small)) {
                        if (onCustomize != null) primaryButton("Customize Home", onCustomize, primary = false)
                        primaryButton("Shuffle All", onShuffleAll)
                    }
                }
            }
            if (continueContent != null) item { continueContent() }
            for (section in sections) {
            if (section == HomeSection.QUICK_PLAY && onPlayMode != null) item {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
                    androidx.compose.runtime.CompositionLocalProvider(
                        androidx.compose.material3.LocalContentColor provides colors.textPrimary,
                        androidx.compose.material3.LocalTextStyle provides AppTypography.titleMedium,
                    ) { QuickPlayHeader(onEdit = onEditQuickPlay) }
                    QuickPlayRow(onModeSelected = onPlayMode, extras = quickPlayExtras, onExtraClick = onQuickPlayExtra,
                        onEdit = onEditQuickPlay, onRemoveExtra = onRemoveQuickPlayExtra, randomAlbumRadio = randomAlbumRadio)
                }
            }
            if (section == HomeSection.PINNED && pinnedContent != null) item { pinnedContent() }
            sectionContent[section]?.let { content -> item(key = "section-${section.name}") { content() } }
            albumShelfItems(albumShelves.filter { sectionOf(it) == section })
            trackShelfItems(trackShelves.filter { songShelfSections[it.first] == section })
            }
            // While the library loads, a shelf of placeholder tiles keeps the place of the albums.
            if (isLoading && albumShelves.isEmpty()) item(key = "loading") {
                PagedShelfRow(horizontalArrangement = Arrangement.spacedBy(Dimens.medium)) { items(6, itemContent = HomeSceneComposables.lazyItemContent) }
            } else if (albumShelves.isEmpty() && trackShelves.isEmpty()) {
                item { showLibraryEmpty("Nothing here yet", "The server returned no albums or songs for Home.") }
            }
            albumShelfItems(albumShelves.filter { sectionOf(it) == null })
            trackShelfItems(trackShelves.filter { it.first !in songShelfSections })
        }
        AutoHideScrollbar(this, listState)
        openShelf?.let { opened ->
            // The shelf as it stands now (its albums as they load again), the sheet's skeleton while they are empty.
            val shelf = shelves.firstOrNull { it.displayTitle == opened.displayTitle } ?: opened
            CompositionLocalProvider(LocalHomeArtwork provides artwork) {
                AlbumGridSheet(shelf, shelf.albums, { it.artist.orEmpty() }, onAlbumClick, onAlbumPlay, onDismiss = { openShelf = null })
            }
        }
    }
    }
}

/** The covers of Home's album grid sheet ([homeAlbumTile]), from [HomeScene]'s artwork. */
internal val LocalHomeArtwork = staticCompositionLocalOf<(@Composable (String?, Modifier) -> Unit)?> { null }

/** A tile of [AlbumGridSheet]: the album's cover and name, [label] under it; a click opens it, its play button runs [onLongPress]. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun homeAlbumTile(
    album: Album,
    label: String,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    onAction: ((String) -> Unit)?,
    widthOverride: Dp?,
    captionFonts: GridCaptionFonts,
    gridMode: Boolean,
) {
    val artwork = LocalHomeArtwork.current
    Box(Modifier.constrainWidth(widthOverride)) {
        SceneGlyphTile(Icons.Filled.Album, album.name, round = false, onClick = onOpen, secondaryText = label, onPlay = onLongPress,
            artworkUrl = album.coverArtId, artwork = artwork?.let { art -> { id: String, m: Modifier -> art(id, m) } }, album = album)
    }
}

/** The cover edge of a Home shelf's album tile ([AlbumItemContent]), before the tile size scales it. */
internal val tileSpacing: Dp get() = BaseCoverSide

/**
 * A Home shelf's album tile ([AlbumItemContent]): the cover at [coverSide], [title] and the artist under it in
 * Settings' title lines; a click runs [onClick], the play button [onLongClick]; its menu plays it, opens its
 * details ([onDetails]), its artist ([onTap] with the artist's id) and More ([onMoreClick] with the album's id).
 * [fonts] is taken and not used: the tile's caption follows the album title lines.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun homeAlbumTile(
    album: Album,
    title: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDetails: (() -> Unit)?,
    onTap: (String) -> Unit,
    onMoreClick: (String?) -> Unit,
    coverSide: Dp,
    fonts: GridCaptionFonts,
) {
    val artwork = LocalHomeArtwork.current
    val artistId = album.artistId
    RenleVoContextMenuArea({ listOfNotNull(
        MenuEntry.Item("Play", onClick = onLongClick),
        onDetails?.let { MenuEntry.Item("Details", onClick = it) },
        artistId?.let { id -> MenuEntry.Item("Show Artist") { onTap(id) } },
        MenuEntry.Item("More") { onMoreClick(album.id) },
    ) }) {
        Box(Modifier.width(coverSide)) {
            SceneGlyphTile(Icons.Filled.Album, title, round = false, onClick = onClick, secondaryText = album.artist, onPlay = onLongClick,
                artworkUrl = album.coverArtId, artwork = artwork?.let { art -> { id: String, m: Modifier -> art(id, m) } }, album = album,
                detailLevel = LocalSummaryStyle.current)
        }
    }
}

/** An album tile while the shelf loads: the cover's square and two blank lines, at a Home tile's width. */
@Composable
internal fun albumTilePlaceholder() = HoverLiftCard(
    modifier = Modifier.width(homeCoverSide(BaseCoverSide)),
    contentModifier = Modifier.size(homeCoverSide(BaseCoverSide)),
    boxContent = HomeSceneComposables.placeholderBoxContent,
    columnContent = HomeSceneComposables.spacedTextColumnContent,
)
