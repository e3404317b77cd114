package app.renlevo.android.api

import app.renlevo.android.model.ArtistNormalizer
import app.renlevo.android.model.ScrobbleBackend
import app.renlevo.android.model.SeedSelector
import app.renlevo.android.model.Track
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

object TrackIdResolver {
    suspend fun filterTrackIds(
        input: ScrobbleBackend,
        tracks: List<Track>,
        token: String,
        searcher: TrackSearcher?,
        listenCounter: ListenCountRepository?,
        cacheScope: String,
    ): Set<String> {
        // OFF, or a missing searcher or counter, gives no seeds rather than an error.
        val counts = when (input) {
            ScrobbleBackend.OFF -> return emptySet()
            ScrobbleBackend.SERVER -> {
                if (searcher == null) return emptySet()
                matchTracks(searcher, token, tracks, cacheScope)
            }
            ScrobbleBackend.LAST_FM, ScrobbleBackend.LISTEN_BRAINZ -> {
                if (listenCounter == null) return emptySet()
                listenCounter.countListens(input, tracks)
            }
        }
        // A cancelled caller gets no seeds.
        if (!coroutineContext.isActive) return emptySet()
        return SeedSelector.topSeeds(tracks.map { it.id }, counts)
    }

    /**
     * Weights (server track id -> weight) for the server backend: an artist is
     * picked from the tracks' source artists, searched once on the server, and
     * the returned ids are turned into weights. Empty when no artist is picked
     * or the lookup fails.
     */
    suspend fun matchTracks(
        searcher: TrackSearcher,
        token: String,
        tracks: List<Track>,
        cacheScope: String,
    ): Map<String, Long> {
        // Only source artists that ArtistNormalizer yields take part, and tracks without one are
        // skipped.
        val artist = SeedSelector.sharedArtistName(token, tracks.mapNotNull { ArtistNormalizer.displayArtist(it) })
            ?: return emptyMap()
        val serverIds = TrackIdLookup.lookupTrackIds(artist, searcher, cacheScope) ?: return emptyMap()
        // The server ids are passed in the order the server returned them.
        return SeedSelector.firstSeenWeights(serverIds)
    }

    interface TrackSearcher {
        suspend fun searchTracks(query: String, limit: Int): List<Track>
    }
}
