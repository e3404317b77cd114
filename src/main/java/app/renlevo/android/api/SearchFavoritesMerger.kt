/*
 * Merges locally queued favorite changes into search results, so that starred items stay visible
 * and unstarred items drop out. Every entry point first collapses the queue to one entry per key
 * with latestByKey. missingFavoriteKeys uses that to list starred items the results lack, and
 * applyFavorites uses it to filter results and prepend catalog entries. The object holds no state,
 * so the same inputs always give the same output.
 */
package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track

/**
 * Pure helpers for keeping offline starred search rows visible.
 */
object SearchFavoritesMerger {

    /**
     * Keeps the last entry for each key. Because of the <= test, an entry whose queuedAtMs equals
     * the current one also wins: two entries for the same key, both at 5, keep the later one in
     * the list. Keys stay in the order they first appeared.
     */
    fun latestByKey(pending: List<PendingFavorite>): Map<FavoriteKey, PendingFavorite> {
        val latest = linkedMapOf<FavoriteKey, PendingFavorite>()
        for (item in pending) {
            val current = latest[item.key]
            if (current == null || current.queuedAtMs <= item.queuedAtMs) {
                latest[item.key] = item
            }
        }
        return latest
    }

    fun missingFavoriteKeys(
        searchResults: SearchResults,
        pending: List<PendingFavorite>,
    ): List<FavoriteKey> {
        if (pending.isEmpty()) return emptyList()

        val presentAlbums = searchResults.albums.mapTo(mutableSetOf()) { it.id }
        val presentArtists = searchResults.artists.mapTo(mutableSetOf()) { it.id }
        val presentTracks = searchResults.tracks.mapTo(mutableSetOf()) { it.id }

        // Only starred entries whose id is absent from the matching result list count as missing.
        // They are sorted by kind ordinal, then itemId, so the same inputs always give the same
        // key order.
        return latestByKey(pending).values
            .filter { favorite ->
                favorite.starred
                    && when (favorite.kind) {
                    FavoriteKind.ALBUM -> favorite.itemId !in presentAlbums
                    FavoriteKind.ARTIST -> favorite.itemId !in presentArtists
                    FavoriteKind.SONG -> favorite.itemId !in presentTracks
                }
            }
            .map { it.key }
            .sortedWith(
                compareBy(
                    { it.kind.ordinal },
                    { it.itemId },
                )
            )
    }

    fun applyFavorites(
        searchResults: SearchResults,
        pending: List<PendingFavorite>,
        searchFilter: FavoriteItemCatalog,
    ): SearchResults {
        if (pending.isEmpty()) return searchResults

        val terminal = latestByKey(pending)
        // A result is dropped if its id was already seen, or if its latest queued entry is
        // unstarred. Results with no queued entry are kept.
        fun <T> merge(
            items: List<T>,
            kind: FavoriteKind,
            byId: Map<String, T>,
            idOf: (T) -> String,
        ): List<T> {
            val seen = mutableSetOf<String>()
            val withoutUnstarred = items.filter { item ->
                if (!seen.add(idOf(item))) return@filter false
                val favorite = terminal[FavoriteKey(kind, idOf(item))]
                favorite == null || favorite.starred
            }
            // Starred entries not already in the results are ordered newest first, with ties
            // broken by itemId. Any entry that has no catalog row in byId is silently skipped.
            val offlineMatches = terminal.values
                .filter { it.kind == kind && it.starred && it.itemId !in seen }
                .sortedWith(NewestFirstComparator().then(compareBy { it.itemId }))
                .mapNotNull { favorite -> byId[favorite.itemId] }
            // Offline matches go before the remaining search results, so newly starred items
            // appear at the top.
            return offlineMatches + withoutUnstarred
        }

        return searchResults.copy(
            artists = merge(searchResults.artists, FavoriteKind.ARTIST, searchFilter.artists, Artist::id),
            albums = merge(searchResults.albums, FavoriteKind.ALBUM, searchFilter.albums, Album::id),
            tracks = merge(searchResults.tracks, FavoriteKind.SONG, searchFilter.songs, Track::id),
        )
    }

    private class NewestFirstComparator : Comparator<PendingFavorite> {
        override fun compare(a: PendingFavorite, b: PendingFavorite): Int =
            compareValues(b.queuedAtMs, a.queuedAtMs)
    }

    /**
     * Uses the second comparator only when the first one reports a tie.
     */
    private infix fun Comparator<PendingFavorite>.then(comparator: Comparator<PendingFavorite>): Comparator<PendingFavorite> =
        Comparator { a, b ->
            val primary = this.compare(a, b)
            if (primary != 0) primary else comparator.compare(a, b)
        }
}
