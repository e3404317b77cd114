package app.renlevo.android.model

import java.util.HashMap
import java.util.Locale

/**
 * Pure album key-and-tally logic: building lookup keys, tallying ranked tracks into album
 * groups with a best rank, and ordering those groups.
 */
object AlbumGrouping {

    /**
     * One album accumulated across the tallied tracks: its track [count] and its best (lowest)
     * rank. [album] is built from the first track seen for the album.
     */
    data class AlbumGroup(val album: Album, val count: Int, val bestRank: Int) {
        override fun toString(): String = "Group(album=$album, count=$count, bestRank=$bestRank)"
    }

    /** Case-insensitive key joining [albumId] and [artist] with `|`. */
    fun key(albumId: String, artist: String): String =
        albumId.lowercase(Locale.ROOT) + "|" + artist.lowercase(Locale.ROOT)

    /**
     * For every key produced by [keyOf], the lowest position at which an item with that key
     * appears in any of [lists].
     */
    fun <C> firstIndexBy(lists: List<List<C>>, keyOf: (C) -> String): Map<String, Int> = minIndexByKey(lists, keyOf)

    fun <C> minIndexByKey(lists: List<List<C>>, keyOf: (C) -> String): Map<String, Int> {
        val result = HashMap<String, Int>()
        for (list in lists) {
            // Index is the position within each list, not across them: a key at 3 in the first
            // list and 1 in the second maps to 1.
            list.forEachIndexed { index, item ->
                val itemKey = keyOf(item)
                val existing = result[itemKey]
                // Strict less-than keeps the earlier position when a key repeats.
                if (existing == null || index < existing) {
                    result[itemKey] = index
                }
            }
        }
        return result
    }

    /**
     * Tally ranked [tracks] into album groups keyed by album id, skipping blank ids and ids in
     * [excluded]. Each group counts its tracks and keeps the lowest rank seen.
     */
    fun groupByAlbum(
        tracks: List<Pair<Int, Track>>,
        excluded: Set<String>,
    ): Map<String, AlbumGroup> {
        val groups = HashMap<String, AlbumGroup>()
        for ((rank, track) in tracks) {
            val albumId = track.albumId
            // Groups use the exact album id, not key(), so ids differing only in case stay
            // separate.
            if (albumId.isNullOrBlank() || albumId in excluded) continue
            val existing = groups[albumId]
            // After the first track only count and bestRank change; the album fields keep that
            // track's values.
            groups[albumId] = if (existing != null) {
                existing.copy(count = existing.count + 1, bestRank = minOf(existing.bestRank, rank))
            } else {
                AlbumGroup(
                    album = Album(
                        id = albumId,
                        name = track.album ?: "",
                        artist = track.albumArtist ?: track.artist,
                        artistId = track.albumArtistId ?: track.artistId,
                        coverArtId = track.coverArtId,
                    ),
                    count = 1,
                    bestRank = rank,
                )
            }
        }
        return groups
    }

    /**
     * The first [limit] groups ordered by track count descending, then best rank ascending, with
     * an album-id tiebreak for a deterministic order.
     */
    fun topGroups(groups: Collection<AlbumGroup>, take: Int): List<AlbumGroup> =
        groups.sortedWith(
            compareByDescending<AlbumGroup> { it.count }
                .thenBy { it.bestRank }
                .thenBy { it.album.id },
        ).take(take)
}
