package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.SimilarityApi
import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.model.EnrichmentService
import app.renlevo.android.model.Track
import kotlin.jvm.internal.Ref

internal class MultiSourceLookup(
    private val sources: List<EnrichmentService>,
    private val client: LastFmClient?,
    private val api: SubsonicApi?,
    private val cachedTracks: Ref.ObjectRef<List<Track>?>,
    private val owner: DesktopViewModel,
    private val track: Track,
) {
    /**
     * Each source gets its own SimilarTracksBySource, but all of them share cachedTracks. This lets
     * ListenBrainz results loaded once be reused across sources and calls.
     */
    suspend operator fun invoke(title: String, artist: String): List<Track> =
        SimilarityApi.rankSeeds(sources) { source ->
            SimilarTracksBySource(client, title, artist, api, cachedTracks, owner, track)(
                source,
            )
        }
}
