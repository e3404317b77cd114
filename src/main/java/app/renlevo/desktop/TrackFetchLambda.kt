/*
 * Fetches one track by id through the given SubsonicApi's loadTrack call.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

internal class TrackFetchLambda(private val api: SubsonicApi) {
    suspend fun fetchTrack(id: String): Track = api.loadTrack(id)
}
