/*
 * Resolves a single Last.fm similar track through AppController.enrichTrack with the stored api
 * and returns its result, which may be null, unchanged.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.enrich.LastFmSimilarTrack
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class SimilarTrackEnricher(private val owner: AppController, private val api: SubsonicApi, private val similar: LastFmSimilarTrack) {
    suspend fun runSuspend(scope: CoroutineScope): Track? {
        return owner.enrichTrack(api, similar)
    }
}
