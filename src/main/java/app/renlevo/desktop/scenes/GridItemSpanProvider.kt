package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Resolves a grid item's column span via [spanFor] from its index and item. */
class GridItemSpanProvider(
    private val spanFor: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) {
    /**
     * The index must be within items; an out-of-range index makes the list read throw.
     */
    fun spanOf(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        spanFor(scope, index, items[index])
}
