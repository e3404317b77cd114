/*
 * Resolves a list of Last.fm similar tracks into library tracks. It starts one
 * SimilarTrackEnricher per track on the caller's scope.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.enrich.LastFmSimilarTrack
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class SimilarTrackBatchEnricher(private val chunks: List<LastFmSimilarTrack>, private val owner: AppController, private val api: SubsonicApi) {
    // Resolves the tracks in parallel, eight at a time.
    suspend fun runSuspend(scope: CoroutineScope): List<Track?> {
        val result = mutableListOf<Track?>()
        // Each batch of up to 8 is awaited before the next starts, so 30 chunks run as 8, 8, 8, 6.
        // awaitAll keeps input order, so result[i] matches chunks[i]. An empty input returns an
        // empty list.
        for (part in chunks.chunked(8)) {
            val deferred = part.map { similar ->
                scope.async { SimilarTrackEnricher(owner, api, similar).runSuspend(this) }
            }
            result.addAll(deferred.awaitAll())
        }
        return result
    }
}
