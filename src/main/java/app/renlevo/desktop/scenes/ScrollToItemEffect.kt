/*
 * Scrolls a lazy grid to a position computed by offsetIndex from the stored index and the expanded
 * flag.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

private class ScrollToItemEffect(
    private val state: LazyGridState,
    private val index: Int,
    private val expanded: State<Boolean>,
) {
    suspend fun launchScroll(scope: CoroutineScope) {
        // The flag is read once per call, so changing it later does not affect this scroll.
        val target = offsetIndex(index, expanded.value)
        // A zero offset puts the target item flush with the start of the viewport.
        state.scrollToItem(target, 0)
    }
}
