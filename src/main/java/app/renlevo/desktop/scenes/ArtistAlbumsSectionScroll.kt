package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.CoroutineScope

/** Scrolls the desktop grid to its `artist-albums-section` item, offset by the negated [index]. */
private class ArtistAlbumsSectionScroll(
    private val state: LazyGridState,
    private val index: Int,
) {
    suspend fun launchScroll(scope: CoroutineScope) {
        // The key must match the key given to the albums section item.
        state.scrollToKeyedItem("artist-albums-section", offset = -index)
    }
}
