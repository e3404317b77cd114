package app.renlevo.android.api

import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.api.enrich.ListenBrainzClient
import app.renlevo.android.model.FreshFindCandidate
import app.renlevo.android.model.FreshFindOrigin
import app.renlevo.android.model.MusicSources
import app.renlevo.android.model.SearchResults
import java.util.concurrent.CancellationException

object SearchSourceFactory {

    /**
     * Assemble the [MusicSources] bundle the fresh-finds resolver runs.
     *
     * * ListenBrainz source: takes the seed user's first playlist whose
     *   title mentions "exploration" and turns its tracks into candidates.
     * * Last.fm source: takes the seed user's top tracks of the last month
     *   and asks Last.fm for tracks similar to each of them.
     * * Search: runs the Subsonic search with fixed result counts.
     */
    fun createSources(
        subsonic: SubsonicApi,
        listenBrainz: ListenBrainzClient?,
        listenBrainzSeed: String?,
        lastFm: LastFmClient?,
        lastFmSeed: String?,
    ): MusicSources = MusicSources(
        listenBrainz = createListenBrainzSource(listenBrainz, listenBrainzSeed),
        lastFm = createLastFmSource(lastFm, lastFmSeed),
        search = createSearchFunction(subsonic),
    )

    fun createListenBrainzSource(
        listenBrainz: ListenBrainzClient?,
        seedText: String?,
    ): (suspend () -> List<FreshFindCandidate>)? {
        // A missing or blank seed, or a missing client, gives null instead of a source. The seed
        // is trimmed first.
        val seed = seedText?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val client = listenBrainz ?: return null
        return {
            // Only the first result whose title contains "exploration", in any case, is used. If
            // none matches, the result is an empty list. Errors from either client call are not
            // caught here.
            val exploration = client.getCreatedPlaylists(seed)
                .firstOrNull { it.title.contains("exploration", ignoreCase = true) == true }
            if (exploration == null)
                emptyList()
            else
                client.getPlaylistTracks(exploration.identifier).mapNotNull { rec ->
                    val title = rec.trackName?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    val artist = rec.artistName?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    FreshFindCandidate(
                        title = title,
                        artist = artist,
                        origin = FreshFindOrigin.LISTEN_BRAINZ,
                    )
                }
        }
    }

    fun createLastFmSource(
        lastFm: LastFmClient?,
        seedText: String?,
    ): (suspend () -> List<FreshFindCandidate>)? {
        val seed = seedText?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val client = lastFm ?: return null
        return {
            // Up to 8 of the seed's top tracks, 10 similar tracks asked for each.
            // Failed requests count as empty; cancellation is passed on.
            val topTracks = try {
                client.getTopTracks(seed, limit = 10, period = "1month")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            val out = mutableListOf<FreshFindCandidate>()
            // Lookups run one after another, and a failed lookup for one track leaves the others
            // intact. Ten top tracks are requested but eight are used, so at most 8 × 10 = 80
            // similar tracks are asked for.
            for (top in topTracks.take(8)) {
                val similar = try {
                    client.fetchSimilarTracks(top.artist, top.title, limit = 10)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
                // Results are not de-duplicated. A track similar to two seeds appears twice,
                // tagged with each seed's title.
                similar.forEach { m ->
                    out.add(
                        FreshFindCandidate(
                            title = m.title,
                            artist = m.artistName,
                            origin = FreshFindOrigin.LAST_FM,
                            seed = top.title,
                        )
                    )
                }
            }
            out
        }
    }

    fun createSearchFunction(subsonic: SubsonicApi):
        suspend (String) -> SearchResults {
        return { query -> subsonic.search(query, 0, 20, 50) }
    }
}
