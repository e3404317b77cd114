/*
 * Exposes the full track list of the server's artist index as a suspend function value.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

internal class SearchTracksLambda(
    private val api: SubsonicApi,
) : suspend () -> List<Track> {

    override suspend fun invoke(): List<Track> = api.fetchArtistIndex().tracks
}
