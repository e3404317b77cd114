/*
 * Reports whether a cover can be stored. A null limit returns UNAVAILABLE without calling the
 * cache. Otherwise ArtworkCache.ensureCover gets the query and limit, plus a callback that builds
 * cover-art URL strings through the view model.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.CreditSync

private class CoverAvailabilityLookup(
    private val viewModel: DesktopViewModel,
) {
    suspend fun lookupAvailability(
        api: SubsonicApi,
        query: String,
        limit: Int?,
    ): CreditSync.StoreResult = if (limit == null) {
        CreditSync.StoreResult.UNAVAILABLE
    } else {
        ArtworkCache.ensureCover(query, limit) { url, target ->
            fetchBitmap(viewModel, url, target)
        }
    }

    /**
     * Returns the view model's cover-art URL for the given url and target; no image is loaded
     * here.
     */
    private fun fetchBitmap(
        viewModel: DesktopViewModel,
        url: String,
        target: Int,
    ): String = viewModel.coverArtUrl(url, target)
}
