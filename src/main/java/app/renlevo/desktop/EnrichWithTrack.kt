/*
 * Looks up, through the view model, the library track that matches a similar-track suggestion, and
 * pairs the suggestion with that match or null. The companion helper opens a coroutine scope, runs
 * one instance and keeps only the track.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.enrich.LastFmSimilarTrack
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class EnrichWithTrack(
    private val enrichment: LastFmSimilarTrack,
    private val viewModel: DesktopViewModel,
    private val api: SubsonicApi,
) : suspend (CoroutineScope) -> Pair<LastFmSimilarTrack, Track?> {

    /**
     * The scope argument is unused, so the lookup runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<LastFmSimilarTrack, Track?> {
        val match = viewModel.enrichTrack(api, enrichment)
        return enrichment to match
    }

    companion object {
        /** The library's song for [similar], if it holds one. */
        suspend fun enrichWithTrack(similar: LastFmSimilarTrack, owner: DesktopViewModel, api: SubsonicApi): Track? =
            kotlinx.coroutines.coroutineScope { EnrichWithTrack(similar, owner, api)(this).second }
    }
}
