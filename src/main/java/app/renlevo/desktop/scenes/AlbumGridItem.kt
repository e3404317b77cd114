/*
 * Adds one grid tile per album to a lazy grid, each rendering album content wired to the caller's
 * callbacks. It also calls onLaunch to request more albums when the cell at the last visible index
 * is composed, but only while search text is blank and no album menu is open.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import app.renlevo.android.model.Album
import app.renlevo.android.model.FavoriteIds

internal fun LazyGridScope.albumGridItem(
    albums: List<Album>,
    visibleAlbums: List<Album>,
    searchText: String,
    items: List<*>,               // 크기가 추가 로드 효과의 키로 쓰임
    onLaunch: () -> Unit,
    menuState: State<AlbumMenuState?>,
    onSelect: (Album) -> Unit,
    onPlay: (Album) -> Unit,
    onPlayNext: (Album) -> Unit,
    onShuffle: (Album) -> Unit,
    onFavorite: (Album) -> Unit,
    onRate: (Album) -> Unit,
    onShowArtist: (Album) -> Unit,
    onShowOnLastFm: (Album) -> Unit,
    onShowOnListenBrainz: (Album, Int) -> Unit,
    onCopyLink: (Album) -> Unit,
    favoriteIds: FavoriteIds,
    onAddToPlaylist: (Album) -> Unit,
    onDelete: (Album) -> Unit,
    onFilter: (Album) -> Unit,
    onMore: (Album, Float, Float, Boolean) -> Unit,
    onOpen: (Album) -> Unit,
) {
    // Index counts through albums but is compared with visibleAlbums.lastIndex: with 20 visible
    // albums the trigger is index 19, and with none lastIndex is -1, so it never fires.
    itemsIndexed(albums) { index, album ->
        // 검색 중이 아니고 메뉴가 닫혀 있을 때 마지막 셀에서 추가 로드 요청
        if (index == visibleAlbums.lastIndex && searchText.isBlank() && !isMenuOpen(menuState)) {
            // Keyed on items.size, so recomposing this cell won't repeat onLaunch; when a load
            // grows items from 40 to 60, the key changes and it runs again.
            LaunchedEffect(items.size) { onLaunch() }
        }
        GridTile(densityTileWidth(albumTileWidth)) {
            AlbumItemContent(
                onSelect = onSelect,
                onPlay = onPlay,
                onPlayNext = onPlayNext,
                favoriteIds = favoriteIds,
                album = album,
                onShuffle = onShuffle,
                onFavorite = onFavorite,
                onRate = onRate,
                onShowArtist = onShowArtist,
                onShowOnLastFm = onShowOnLastFm,
                onShowOnListenBrainz = onShowOnListenBrainz,
                onCopyLink = onCopyLink,
                onAddToPlaylist = onAddToPlaylist,
                onDelete = onDelete,
                onFilter = onFilter,
                onMore = onMore,
                onOpen = onOpen,
            ).renderItem()
        }
    }
}
