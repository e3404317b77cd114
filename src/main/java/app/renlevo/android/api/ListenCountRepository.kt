/*
 * Maps tracks to listen counts keyed by track id, choosing the lookup path by backend. The Last.fm
 * path runs one artist-and-title lookup per track, in concurrent groups of four, and keeps only
 * positive listener numbers. The ListenBrainz path groups track ids by trimmed MusicBrainz id,
 * sends one request with the token, and copies each positive total to every track sharing that id.
 * The companion builds an instance from optional clients, where a missing client counts as not
 * connected.
 */
package app.renlevo.android.api

import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.api.enrich.ListenBrainzClient
import app.renlevo.android.api.enrich.ListenBrainzRecordingPopularity
import app.renlevo.android.model.ArtistNormalizer
import app.renlevo.android.model.ScrobbleBackend
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Resolves per-track listen counts from a connected external scrobble backend.
 *
 * [ScrobbleBackend.SERVER], [ScrobbleBackend.OFF], and unconnected backends yield
 * an empty result. Lookup failures are swallowed: a failed Last.fm lookup omits the
 * affected track, a failed ListenBrainz lookup yields an empty result.
 */
class ListenCountRepository(
    private val lastFmListeners: suspend (artist: String, title: String) -> Long?,
    private val listenBrainzCounts: suspend (
        mbids: List<String>,
        token: String,
    ) -> Map<String, ListenBrainzRecordingPopularity>,
    private val lastFmConnected: () -> Boolean,
    private val listenBrainzConnected: () -> Boolean,
    private val listenBrainzToken: () -> String?,
) {

    /**
     * Tracks without a positive count are left out of the map rather than mapped to zero.
     */
    suspend fun countListens(backend: ScrobbleBackend, tracks: List<Track>): Map<String, Long> =
        when (backend) {
            ScrobbleBackend.SERVER, ScrobbleBackend.OFF -> emptyMap()
            ScrobbleBackend.LAST_FM -> fetchLastFmCounts(tracks)
            ScrobbleBackend.LISTEN_BRAINZ -> fetchListenBrainzCounts(tracks)
        }

    private suspend fun fetchLastFmCounts(tracks: List<Track>): Map<String, Long> {
        if (!lastFmConnected()) return emptyMap()
        // Tracks with no display artist or an empty title are dropped before any request is made.
        val candidates = tracks.mapNotNull { track ->
            val artist = ArtistNormalizer.displayArtist(track) ?: return@mapNotNull null
            if (track.title.isEmpty()) return@mapNotNull null
            Triple(track.id, artist, track.title)
        }
        val counts = LinkedHashMap<String, Long>()
        // Lookups run in parallel batches; a cancelled caller gets an empty result.
        for (batch in candidates.chunked(LAST_FM_CONCURRENCY)) {
            // Checked before each batch, so once the caller is cancelled no further batch of
            // requests starts.
            if (!coroutineContext.isActive) return emptyMap()
            val resolved = coroutineScope {
                batch.map { (trackId, artist, title) ->
                    async {
                        // CancellationException is rethrown so cancellation still propagates; any
                        // other exception becomes null for this one track and leaves the rest of
                        // the batch intact.
                        val listeners = try {
                            lastFmListeners(artist, title)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            null
                        }
                        // Zero or negative listener numbers are treated the same as a failed
                        // lookup.
                        listeners?.takeIf { it > 0 }?.let { trackId to it }
                    }
                }.awaitAll()
            }
            resolved.filterNotNull().forEach { (trackId, count) -> counts[trackId] = count }
        }
        // Checked again after the loop so a caller cancelled by then gets an empty map instead of
        // a partial one.
        return if (coroutineContext.isActive) counts else emptyMap()
    }

    private suspend fun fetchListenBrainzCounts(tracks: List<Track>): Map<String, Long> {
        if (!listenBrainzConnected()) return emptyMap()
        val token = listenBrainzToken()?.takeIf { it.isNotBlank() } ?: return emptyMap()
        // Several tracks can share one id; for example, two tracks both tagged "x" are listed
        // under "x" and later both receive x's total.
        val mbidToTrack = LinkedHashMap<String, MutableList<String>>()
        for (track in tracks) {
            // Trimming comes before the emptiness check, so whitespace-only ids are skipped.
            val mbid = track.musicBrainzId?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            mbidToTrack.getOrPut(mbid) { mutableListOf() }.add(track.id)
        }
        if (mbidToTrack.isEmpty()) return emptyMap()
        val popularity = try {
            listenBrainzCounts(mbidToTrack.keys.toList(), token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return emptyMap()
        }
        val counts = LinkedHashMap<String, Long>()
        for ((mbid, stats) in popularity) {
            if (stats.totalListenCount <= 0) continue
            // Ids in the response that were not requested find no entry here and are ignored.
            mbidToTrack[mbid]?.forEach { trackId -> counts[trackId] = stats.totalListenCount }
        }
        return counts
    }

    companion object {
        /**
         * Batch size for Last.fm lookups, capping concurrent requests at four.
         */
        private const val LAST_FM_CONCURRENCY = 4

        fun create(
            lastFmClient: LastFmClient?,
            listenBrainzClient: ListenBrainzClient?,
            lastFmConnected: () -> Boolean,
            listenBrainzToken: () -> String?,
        ): ListenCountRepository = ListenCountRepository(
            lastFmListeners = { artist, title ->
                lastFmClient?.fetchTrackInfo(artist, title)?.listeners
            },
            listenBrainzCounts = { mbids, token ->
                listenBrainzClient?.fetchRecordingPopularity(mbids, token).orEmpty()
            },
            lastFmConnected = { lastFmClient != null && lastFmConnected() },
            listenBrainzConnected = {
                listenBrainzClient != null && !listenBrainzToken().isNullOrBlank()
            },
            listenBrainzToken = listenBrainzToken,
        )
    }
}
