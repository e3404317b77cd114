package app.renlevo.desktop

import app.renlevo.android.api.AlbumPager
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType

private class AlbumPageLoader(
    private val api: SubsonicApi,
    private val sortType: AlbumSortType,
    private val viewModel: DesktopViewModel,
) : AlbumPager.PageFetcher {
    /**
     * The folder id is read on every fetch, so a folder change during paging alters later pages.
     */
    override suspend fun fetchPage(offset: Int, limit: Int): List<Album> =
        api.getAlbumList(
            type = sortType,
            size = limit,
            offset = offset,
            musicFolderId = viewModel.currentMusicFolderId(),
        )
}
