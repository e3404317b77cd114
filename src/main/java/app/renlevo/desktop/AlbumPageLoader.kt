/*
 * Supplies album pages in two ways. fetchAlbums hands the offset and limit to the controller's own
 * page loading. fetchPage asks the server directly, using the fixed sort, the limit as page size,
 * and the controller's current music folder.
 */
package app.renlevo.desktop

import app.renlevo.android.api.AlbumPager
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType

/** The controller's alphabetical pages ([fetchAlbums]), or the server's albums in a sort within the current folder ([fetchPage]). */
internal class AlbumPageLoader private constructor(
    private val state: AppController,
    private val api: SubsonicApi,
    private val sortType: AlbumSortType,
) : AlbumPager.PageFetcher {
    /**
     * Without a sort, pages are requested alphabetically by name.
     */
    constructor(state: AppController, api: SubsonicApi) : this(state, api, AlbumSortType.ALPHABETICAL_BY_NAME)

    constructor(api: SubsonicApi, sortType: AlbumSortType, viewModel: DesktopViewModel) : this(viewModel, api, sortType)

    suspend fun fetchAlbums(offset: Int, limit: Int): List<Album> =
        state.loadAlbumPage(api, offset, limit)

    /**
     * The folder id is read again on each call, so later pages follow a folder change made between
     * fetches.
     */
    override suspend fun fetchPage(offset: Int, limit: Int): List<Album> =
        api.getAlbumList(
            type = sortType,
            size = limit,
            offset = offset,
            musicFolderId = state.currentMusicFolderId(),
        )
}
