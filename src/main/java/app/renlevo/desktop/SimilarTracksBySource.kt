/*
 * Produces similar library tracks for one enrichment source. Last.fm suggestions are resolved
 * against the library in chunks. ListenBrainz results are loaded once and kept in the shared
 * cachedTracks reference. The server source yields nothing.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.SimilarityApi
import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.api.enrich.LastFmSimilarTrack
import app.renlevo.android.model.EnrichmentService
import app.renlevo.android.model.Track
import kotlin.jvm.internal.Ref

internal class SimilarTracksBySource(
    private val client: LastFmClient?,
    private val title: String,
    private val artist: String,
    private val api: SubsonicApi?,
    private val cachedTracks: Ref.ObjectRef<List<Track>?>,
    private val owner: DesktopViewModel,
    private val track: Track,
) {
    suspend operator fun invoke(source: EnrichmentService): List<Track> = when (source) {
        // A null client makes the fetch null, which orEmpty turns into an empty list.
        EnrichmentService.LASTFM -> rank(client?.fetchSimilarTracks(title, artist, limit = 30).orEmpty())
        // A load happens only while the cache is null, and its result is stored so later calls
        // reuse it.
        EnrichmentService.LISTENBRAINZ -> cachedTracks.element ?: owner.loadListenBrainz(api, track).also {
            cachedTracks.element = it
        }
        EnrichmentService.SERVER -> emptyList()
    }

    private suspend fun rank(list: List<LastFmSimilarTrack>): List<Track> {
        // Without an API no suggestion can be resolved, so nothing is returned.
        api ?: return emptyList()
        if (list.isEmpty()) return emptyList()
        val seeds = list.map { it.artist to it.track }
        // Each artist/title pair is looked up with a new LibraryTrackLookup.
        return SimilarityApi.fetchChunked(seeds) { a, t -> LibraryTrackLookup(owner, api).invoke(a, t) }
    }
}
