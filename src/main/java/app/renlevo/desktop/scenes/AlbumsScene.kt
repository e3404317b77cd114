package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.ScopedAlbumSort
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

/**
 * The Albums scene: every album of the library in the server's [AlbumSortType] order, a page at a
 * time, and the album grid pieces other album lists share.
 */
object AlbumsScene {
    /** The narrowest album cell. */
    val smallSpacing: Dp = 160.dp

    /** The widest album cell. */
    val mediumSpacing: Dp = 220.dp

    /** An album tile's cover edge. */
    val tileSize: Dp = DefaultTileWidth

    /** The sort orders the Albums scene offers, with their names. */
    val sortOrders: List<Pair<AlbumSortType, String>> = listOf(
        AlbumSortType.ALPHABETICAL_BY_NAME to "Name",
        AlbumSortType.ALPHABETICAL_BY_ARTIST to "Artist",
        AlbumSortType.NEWEST to "Recently Added",
        AlbumSortType.RECENT to "Recently Played",
        AlbumSortType.FREQUENT to "Most Played",
        AlbumSortType.BY_RELEASE_DATE to "Year, newest first",
        AlbumSortType.BY_RELEASE_DATE_OLDEST to "Year, oldest first",
        AlbumSortType.STARRED to "Favorites",
        AlbumSortType.RANDOM to "Random",
    )

    /** The sort menu of an album list sorted on this machine. */
    @Composable
    fun scopedAlbumSortMenu(sortMode: ScopedAlbumSort, showLetterControls: Boolean, onSortModeChange: (ScopedAlbumSort) -> Unit) {
        val modes = if (showLetterControls) ScopedAlbumSort.entries else ScopedAlbumSort.entries.filter { it != ScopedAlbumSort.SUBGENRE }
        OptionDropdown(sortMode.displayName(false), modes, { it.displayName(false) }, onSortModeChange)
    }

    /** An album tile of a library grid: a click plays it, the menu offers liking it and more. */
    @Composable
    fun LibraryAlbumTile(
        album: Album,
        modifier: Modifier = Modifier,
        onPlay: () -> Unit,
        onLike: () -> Unit,
        onMenu: () -> Unit,
        labelContent: @Composable (String, Modifier) -> Unit,
    ) {
        AlbumTile(album, modifier, onPlay = onPlay, onLike = onLike, onMore = onMenu, coverContent = labelContent)
    }

    /**
     * The scene: the title and the sort menu over the album grid's [cells]
     * ([albumGridItem]), which draw their covers through [artwork].
     */
    @Composable
    fun Content(
        albums: List<Album>,
        sort: AlbumSortType,
        onSortChange: (AlbumSortType) -> Unit,
        isLoading: Boolean,
        artwork: @Composable (String?, Modifier) -> Unit,
        title: String = "Albums",
        tabs: (@Composable () -> Unit)? = null,
        cells: LazyGridScope.() -> Unit,
    ) {
        val colors = DesktopThemeColors.colors
        CompositionLocalProvider(LocalHomeArtwork provides artwork) { LazyVerticalGrid(
            columns = densityAdaptiveCells(smallSpacing, mediumSpacing),
            modifier = Modifier.fillMaxSize().background(colors.canvas),
            contentPadding = PaddingValues(Dimens.medium, Dimens.medium, Dimens.medium, Dimens.xLarge),
            horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
            verticalArrangement = Arrangement.spacedBy(Dimens.medium),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(title, style = AppTypography.titleLarge, color = colors.textPrimary)
                    tabs?.invoke()
                    val current = sortOrders.firstOrNull { it.first == sort }?.second ?: sort.wire
                    OptionDropdown(current, sortOrders, { it.second }) { onSortChange(it.first) }
                }
            }
            cells()
            if (albums.isEmpty() || isLoading) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth().padding(Dimens.large), contentAlignment = Alignment.Center) {
                        if (isLoading) CircularProgressIndicator(color = colors.accentSolid)
                        else Text("No albums", color = colors.textTertiary, style = AppTypography.bodyMedium)
                    }
                }
            }
        } }
    }
}

/** An album's menu open on the Albums grid, at the point of the right click: [albumGridItem] asks for no page meanwhile. */
data class AlbumMenuState(val album: Album, val x: Float, val y: Float)

internal fun isMenuOpen(state: State<AlbumMenuState?>): Boolean = state.value != null

/** The Albums grid's tile width, [AlbumsScene.tileSize]. */
internal val albumTileWidth: Dp get() = AlbumsScene.tileSize

/** The Albums grid's Add to Queue, which [albumGridItem] does not hand its cells. */
internal val LocalAlbumEnqueue = staticCompositionLocalOf<((Album) -> Unit)?> { null }
