package app.renlevo.android.model.offline

import app.renlevo.android.model.Album
import app.renlevo.android.model.IdNormalizer
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.TimestampParser
import app.renlevo.android.model.Track

/**
 * Pure helpers for offline search and shelves over locally cached library data.
 */
object OfflineSearch {

    /** Default displayed result cap. */
    const val SEARCH_LIMIT = 20

    /** Parsed timestamp of [value], or [Long.MIN_VALUE] when it is missing or unparsable. */
    private fun timestampOrMin(value: String?): Long =
        TimestampParser.parseTimestamp(value) ?: Long.MIN_VALUE

    /**
     * Ids of the [albums] found in [cachedAlbumIds], most recently added first, capped at [limit].
     * Albums with equal or missing creation times keep their source order.
     */
    fun recentAlbumIds(
        albums: List<Album>,
        cachedAlbumIds: Set<String>,
        limit: Int = SEARCH_LIMIT,
    ): List<String> = albums
        .filter { it.id in cachedAlbumIds }
        .sortedWith(compareByDescending<Album> { timestampOrMin(it.created) })
        .take(limit)
        .map { it.id }

    /**
     * Builds the search tile list from [results].
     * Matched cached albums and cached tracks are merged by recency
     * (newer favorite date/time first; equal or missing timestamps, albums before tracks).
     * Albums not in [cachedAlbumIds] are dropped; tracks of a surviving cached album are left out,
     * while any other track in [cachedMediaKeys] keeps its own one-track tile.
     */
    fun buildSearchTiles(
        results: SearchResults,
        cachedAlbumIds: Set<String>,
        cachedMediaKeys: Set<String>,
        limit: Int = SEARCH_LIMIT,
    ): List<HomeTile> {
        val matchedAlbums = results.albums.filter { it.id in cachedAlbumIds }
        // Only albums present in these results hide their tracks. A track whose cached album did
        // not match keeps its own tile.
        val cachedAlbumIdSet = matchedAlbums.map { it.id }.toSet()
        // A track is itself playable only if its own media is cached; tracks of albums already
        // surfaced by the album itself do not need a separate tile.
        val matchedTracks = results.tracks.filter {
            it.id in cachedMediaKeys && (it.albumId ?: "") !in cachedAlbumIdSet
        }
        val merged = buildList<Pair<Long, HomeTile>> {
            // Favourite date drives the order, not creation time. A missing or unparsable date
            // becomes Long.MIN_VALUE, so those tiles sort last.
            for (album in matchedAlbums) add(timestampOrMin(album.starredAt) to HomeTile.AlbumTile(album.id))
            for (track in matchedTracks) add(timestampOrMin(track.starredAt) to HomeTile.SongTile(track))
        }
        // Newest first; equal or missing timestamps keep source order (albums before tracks,
        // result order within each kind), as does `limit`'s prefix cut of the sorted list.
        return merged
            .sortedByDescending { it.first }
            .take(limit)
            .map { it.second }
    }

    /**
     * First [limit] distinct ids of [rankedSongIds] present in both [playlistCachedIds] and
     * [mediaCachedIds], preserving [rankedSongIds] order.
     */
    fun distinctMatches(
        rankedSongIds: List<String>,
        playlistCachedIds: Set<String>,
        mediaCachedIds: Set<String>,
        limit: Int = SEARCH_LIMIT,
    ): List<String> = rankedSongIds.asSequence()
        .filter { it in playlistCachedIds && it in mediaCachedIds }
        .distinct()
        .take(limit)
        .toList()

    /**
     * Maps every alias variant of each id in [canonicalIds], and the id itself, to that canonical id.
     */
    fun aliasIndex(canonicalIds: Set<String>): Map<String, String> {
        // Sized for about two entries per id to limit rehashing.
        val index = HashMap<String, String>(canonicalIds.size * 2)
        for (id in canonicalIds) {
            // When two ids share a variant, the id iterated later overwrites it.
            for (variant in IdNormalizer.variants(id)) index[variant] = id
        }
        // The canonical id must be its own key (never shadowed by another id's variant).
        for (id in canonicalIds) index[id] = id
        return index
    }
}
