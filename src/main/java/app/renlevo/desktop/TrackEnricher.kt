/*
 * Fetches similar tracks from the Last.fm client for a track, passing the display artist from
 * ArtistNormalizer (empty when null), the title and the limit as given.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.api.enrich.LastFmSimilarTrack
import app.renlevo.android.model.ArtistNormalizer
import app.renlevo.android.model.Track

internal class TrackEnricher(private val lastFm: LastFmClient) :
    suspend (Track, Int) -> List<LastFmSimilarTrack> {

    override suspend fun invoke(track: Track, limit: Int): List<LastFmSimilarTrack> =
        lastFm.fetchSimilarTracks(ArtistNormalizer.displayArtist(track).orEmpty(), track.title, limit)
}
