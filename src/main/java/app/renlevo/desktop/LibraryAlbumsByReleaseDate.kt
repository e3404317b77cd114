/*
 * Builds the album list from the view model's library tracks, sorted by release date through the
 * library indexer.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.LibraryIndexer

internal class LibraryAlbumsByReleaseDate(private val vm: DesktopViewModel) {
    suspend fun loadAlbums(): List<Album> = LibraryIndexer.sortedAlbums(vm.libraryTracks(), AlbumSortType.BY_RELEASE_DATE, 1073741823)
}
