/*
 * Fetches search results scoped to the view model's music folders, read afresh on each call.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.SearchResults

internal class SearchResultsFetch(
    private val api: SubsonicApi,
    private val viewModel: DesktopViewModel,
) {
    suspend fun fetchResults(): SearchResults = api.searchAll(viewModel.musicFolderIds)
}
