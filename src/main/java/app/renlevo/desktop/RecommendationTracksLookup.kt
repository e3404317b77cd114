/*
 * Runs a track match for each named recommendation concurrently in the given scope and returns
 * their results in input order.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.enrich.ListenBrainzRecommendation
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class RecommendationTracksLookup(
    private val enriched: List<ListenBrainzRecommendation>,
    private val api: SubsonicApi,
    private val viewModel: DesktopViewModel,
) : suspend (CoroutineScope) -> List<Result<Track?>> {
    override suspend operator fun invoke(scope: CoroutineScope): List<Result<Track?>> {
        // Recommendations without a track name are skipped, so the result list can be shorter than
        // enriched and positions need not line up.
        val deferred = enriched.mapNotNull { rec ->
            val title = rec.trackName ?: return@mapNotNull null
            scope.async { RecommendationTrackMatch(api, title, viewModel, rec)(this) }
        }
        return deferred.awaitAll()
    }
}
