/*
 * Passes the pairs and limit to PlaySourceFetcher.collectUnique, using FirstTrackLookup.runWith as
 * the lookup for each pair, and returns an empty list when that yields null.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.PlaySourceFetcher
import app.renlevo.android.model.Track

internal class ResolveTracksLambda(
    private val api: SubsonicApi,
    private val viewModel: DesktopViewModel,
) : suspend (List<Pair<String, String>>, Int) -> List<Track> {
    override suspend operator fun invoke(pairs: List<Pair<String, String>>, limit: Int): List<Track> =
        PlaySourceFetcher.collectUnique(pairs, limit, FirstTrackLookup(api, viewModel)::runWith).orEmpty()
}
