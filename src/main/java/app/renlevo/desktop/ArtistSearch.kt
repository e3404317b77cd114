package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Artist

/** Searches up to 20 artists for a query within the view model's music folders. */
internal class ArtistSearch(
    private val api: SubsonicApi,
    private val viewModel: DesktopViewModel,
) {
    /**
     * Only the artists list is taken from the result, and the folder filter is read from the view
     * model on every call.
     */
    suspend fun searchArtists(query: String): List<Artist> =
        api.search(
            query,
            20,
            0,
            0,
            musicFolderIds = viewModel.musicFolderIds,
            artistsOnly = true,
        ).artists
}
