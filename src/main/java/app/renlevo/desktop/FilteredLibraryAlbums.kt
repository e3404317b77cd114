/*
 * Builds the album list from local tracks for one sort type and filter.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AlbumListFilter
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.LibraryIndexer
import kotlinx.coroutines.CoroutineScope

private class FilteredLibraryAlbums(
    private val tracks: List<app.renlevo.android.model.Track>,
    private val sortType: AlbumSortType,
    private val filter: AlbumListFilter,
) : suspend (CoroutineScope) -> List<app.renlevo.android.model.Album> {
    /**
     * Sorting runs first and filtering second, so the albums that pass the filter keep the sort
     * order.
     */
    override suspend fun invoke(scope: CoroutineScope): List<app.renlevo.android.model.Album> =
        LibraryIndexer.sortedAlbums(tracks, sortType, size = 1073741823).filter { filter.matches(it) }
}
