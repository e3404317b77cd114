package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridState

/** Scrolls the grid to [index], offset-adjusted by whether a [query] is set. */
suspend fun LazyGridState.runScrollToItem(index: Int, query: String?) {
    // Any non-null query, even an empty one, counts as set.
    scrollToItem(offsetIndex(index, query != null))
}
