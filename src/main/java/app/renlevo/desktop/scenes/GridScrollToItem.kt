package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlin.coroutines.cancellation.CancellationException

// Scrolls the grid to the given item, ignoring any failure other than cancellation.
@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun invokeWithScope(state: LazyGridState, index: Int) {
    // runCatching also catches CancellationException, so it is rethrown to keep cancellation working.
    runCatching {
        state.scrollToItem(index)
    }.onFailure { if (it is CancellationException) throw it }
}
