package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridState

/**
 * Scrolls the grid so the item given [key] starts at its top, moved by [offset] pixels
 * (`ArtistAlbumsSectionScroll`'s jump to an artist's albums section). An item not laid out yet is
 * reached by scrolling on from the first item past the last one shown; a key no item has leaves
 * the grid at its end.
 */
suspend fun LazyGridState.scrollToKeyedItem(key: Any, offset: Int = 0) {
    if (layoutInfo.visibleItemsInfo.none { it.key == key }) scrollToItem(0)
    while (true) {
        val shown = layoutInfo.visibleItemsInfo
        shown.firstOrNull { it.key == key }?.let { scrollToItem(it.index, offset); return }
        val next = (shown.lastOrNull()?.index ?: return) + 1
        if (next >= layoutInfo.totalItemsCount) return
        scrollToItem(next)
    }
}
