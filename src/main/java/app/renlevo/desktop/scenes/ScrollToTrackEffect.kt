package app.renlevo.desktop.scenes

import kotlinx.coroutines.CoroutineScope

/** Scrolls to [index]: on the songs state's list, or else on [listState] with the rail offset applied. */
private class ScrollToTrackEffect(
    private val useSongsState: Boolean,
    private val songsState: SongsState,
    private val index: Int,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val active: androidx.compose.runtime.State<Boolean>,
) {
    suspend fun runScroll(scope: CoroutineScope) {
        // Only the list-state path maps index through the rail offset; the songs state's list
        // takes it as given.
        if (useSongsState) {
            songsState.listState.scrollToItem(index)
        } else {
            listState.scrollToItem(offsetIndex(index, active.value))
        }
    }
}
