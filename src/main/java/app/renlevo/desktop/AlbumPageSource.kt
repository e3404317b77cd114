/*
 * Supplies album pages to a paginator: artist-year sorts go through the controller's artist
 * paginator, which loads the range using the same fetcher, and every other sort asks the fetcher
 * for the page directly.
 */
package app.renlevo.desktop

import app.renlevo.android.api.AlbumPager
import app.renlevo.android.model.AlbumPaginator
import app.renlevo.android.model.AlbumSortType

internal class AlbumPageSource(
    private val sortType: AlbumSortType,
    private val appController: AppController,
    private val fetcher: AlbumPager.PageFetcher,
) : AlbumPaginator.PageSource {
    override suspend fun loadPage(offset: Int, size: Int): List<app.renlevo.android.model.Album> =
        if (sortType.isByArtistYear()) {
            appController.artistPaginator().loadRangeWith(offset, size, fetcher)
        } else {
            fetcher.fetchPage(offset, size)
        }
}
