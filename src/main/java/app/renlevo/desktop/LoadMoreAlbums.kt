/*
 * Loads the next page of up to 100 albums for a year range and appends only albums not already
 * listed. The result is dropped if the top route or the album list changed during the fetch.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumDecades
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/** Appends the next page of albums for [range], unless the view changed while it was loading. */
internal suspend fun CoroutineScope.loadMoreAlbums(
    appController: AppController,
    range: AlbumDecades.YearRange,
    albums: List<Album>,
    stack: SnapshotStateList<LibraryRoute>,
    item: LibraryRoute,
    albumsState: MutableState<List<Album>>,
    hasMoreState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
) {
    try {
        val source = appController.albumPageSource(appController.albumScope(), appController.albumFilter(), range)
        // The offset is the current count, so with 200 albums loaded this fetches items 200 to
        // 299.
        val page = source.fetchAlbums(offset = albums.size, size = 100)
        // Identity check: any new list assigned during the fetch makes this page stale.
        if (stack.lastOrNull() != item || albumsState.value !== albums) return
        // Only a short page ends paging, so a full page of exactly 100 allows another fetch.
        if (page.size < 100) hasMoreState.value = false
        val existingIds = albums.mapTo(HashSet(), Album::id)
        val fresh = page.filter { it.id !in existingIds }
        if (fresh.isNotEmpty()) albumsState.value = albums + fresh
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // Best-effort pagination.
    } finally {
        // Cleared on every exit, including the stale return and failures.
        loadingState.value = false
    }
}
