package app.renlevo.android.model

import kotlinx.coroutines.CoroutineScope

// Loads the albums for the query and sorts them; any failure is returned inside the Result.
internal fun loadSortedAlbums(
    sort: ScopedAlbumSort,
    query: AlbumRepository.AlbumQuery,
    context: ScopedAlbumSort.Context,
): suspend CoroutineScope.() -> Result<List<Album>> = {
    runCatching { sort.sortAlbums(AlbumRepository.loadAlbums(query), context) }
}
