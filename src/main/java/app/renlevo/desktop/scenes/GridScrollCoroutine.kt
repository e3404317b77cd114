package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridState

// Scrolls the grid to the given item, ignoring any failure.
@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun invokeWithScope(state: LazyGridState, index: Int) {
    // runCatching also catches CancellationException, so a cancelled scroll is swallowed as well.
    runCatching {
        state.scrollToItem(index)
    }
}
