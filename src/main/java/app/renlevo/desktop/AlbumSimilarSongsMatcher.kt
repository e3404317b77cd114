/*
 * Finds library tracks and albums similar to one album and publishes them to the owner's state.
 * Similar tracks are fetched in batches and deduplicated, then matched against the library eight
 * at a time. The top ten from the first group fill the similar tracks and unmatched lists. When
 * the setting allows, the matched tracks are grouped into the top similar albums. Each publish
 * first compares owner.similarRequestToken() with this instance's token, so results from a
 * replaced request are dropped.
 */
package app.renlevo.desktop

import app.renlevo.android.api.ServerApi
import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumGrouping
import app.renlevo.android.model.Track
import app.renlevo.android.model.SameAlbumFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Fetches Last.fm similar tracks, matches them against the library,
// fills in the similar tracks section and the similar albums section.
class AlbumSimilarSongsMatcher(
    private val lastFm: LastFmClient,
    private val api: ServerApi,
    private val album: Album,
    private val AlbumTracks: List<Track>,
    private val token: Any,
    private val updateState: Boolean,
    private val batchResults: List<RequestBatcher.Request2<Track>>,
    private val owner: AppController,
) {
    suspend fun execute(scope: CoroutineScope) {
        val groups = RequestBatcher.fetchAll(
            batchResults = batchResults,
            TrackEnricher(lastFm = lastFm)
        )
        val similar = groups.flatten()
        // The key ignores case, so "Foo|Bar" and "foo|bar" collapse to the first occurrence.
        val similarUnique = similar.distinctBy { "${it.artist.lowercase()}|${it.track.lowercase()}" }
        if (similarUnique.isEmpty()) return

        // Match in chunks of 8 concurrent lookups.
        val enriched = similarUnique.chunked(8).flatMap { chunk ->
            chunk.map { s ->
                scope.async {
                    // Each entry is paired with its library match, or null when there is none, so
                    // the map also records misses.
                    s to EnrichWithTrack.enrichWithTrack(
                        similar = s,
                        owner = owner,
                        api = api
                    )
                }
            }.awaitAll()
        }.toMap()

        // Only the first group feeds the track section, capped at ten, while album grouping uses
        // every group.
        val topSimilar = groups.firstOrNull().orEmpty().take(10)

        // A newer request has replaced this one.
        if (owner.similarRequestToken() !== token) return
        if (updateState) {
            owner.similarTracksState().value = SameAlbumFilter.filterTracks(
                topSimilar.mapNotNull { enriched[it] },
                album.id,
                album.name,
            )
            // Entries that have no match are published so the view can show them separately.
            owner.unmatchedSimilarState().value = topSimilar.filter { enriched[it] == null }
            owner.unmatchedSimilarCount().value = topSimilar.filter { enriched[it] == null }.size
        }

        if (!owner.settings().state().value.showSimilarAlbums) return

        // Albums of the current tracks and the album itself are excluded, so the album is never
        // suggested as similar to itself.
        val excludeIds = AlbumTracks.mapNotNull { it.albumId }.toSet() + album.id
        val firstIndexByKey = AlbumGrouping.firstIndexBy(groups) { s ->
            AlbumGrouping.key(s.artist, s.track)
        }

        val withAlbums = enriched.mapNotNull { (s, t) ->
            t?.let {
                // Keys missing from the index rank last via Int.MAX_VALUE.
                val idx = firstIndexByKey[AlbumGrouping.key(s.artist, s.track)] ?: Int.MAX_VALUE
                idx to it
            }
        }
        val groupedAlbums = AlbumGrouping.groupByAlbum(withAlbums, excludeIds)

        if (owner.similarRequestToken() !== token) return

        // The token is checked again just before this write.
        owner.similarAlbumsState().value = AlbumGrouping.topGroups(groupedAlbums.values, take = 10).map { it.album }
    }
}
