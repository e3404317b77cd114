package app.renlevo.desktop.data

import app.renlevo.android.model.CandidateFilter
import app.renlevo.android.model.Playlist
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Caches playlist -> song IDs for song-level candidate filtering, with a per-playlist changed stamp
 * so entries are rebuilt only when a playlist is mutated.
 *
 * Fetches every still-pending playlist concurrently, bounded to `maxInFlight` at a time via a
 * [Semaphore].
 */
class PlaylistSongCache(maxInFlight: Int = 6) {
    /** Cached song membership tagged with the playlist changed value it was fetched at. */
    private class CachedSongs(val changed: String?, val songIds: List<String>)

    /**
     * Guarded by mutex; entries are replaced on fetch and removed only by clear.
     */
    private val cache = mutableMapOf<String, CachedSongs>()
    private val mutex = Mutex()
    /**
     * Shared by all calls, so maxInFlight caps fetches across concurrent loadSongs calls together.
     */
    private val semaphore = Semaphore(maxInFlight)

    /**
     * Loads song IDs for [playlists], fetching only changed playlists and holding no lock through
     * the network phase. Returns playlistId -> song IDs (cached for unchanged, fetched for changed).
     */
    suspend fun loadSongs(
        playlists: List<Playlist>,
        getSongIds: suspend (playlistId: String) -> List<String>?,
    ): Map<String, List<String>> {
        val result = mutableMapOf<String, List<String>>()
        val pending = mutableListOf<Playlist>()
        mutex.withLock {
            for (playlist in playlists) {
                val cached = cache[playlist.id]
                // A null changed stamp on both sides still counts as a match, so a playlist
                // without a stamp is served from cache once fetched.
                if (cached != null && cached.changed == playlist.changed) {
                    result[playlist.id] = cached.songIds
                } else {
                    pending += playlist
                }
            }
        }
        /**
         * Skips the coroutine scope and second lock when every playlist was cached.
         */
        if (pending.isEmpty()) return result

        // Lock-free network phase, capped in flight: a failure loses only that playlist's list.
        val fetched = coroutineScope {
            pending.map { playlist ->
                async {
                    semaphore.withPermit {
                        // A failed fetch becomes null and is dropped below, so that playlist is
                        // missing from the result and stays uncached, and the next call retries
                        // it.
                        runCatching { getSongIds(playlist.id) }.getOrNull()
                            ?.let { Triple(playlist.id, playlist.changed, it) }
                    }
                }
            }.awaitAll().filterNotNull()
        }

        /**
         * Two overlapping calls may fetch the same playlist; the later write wins, stored with the
         * stamp read before its fetch.
         */
        mutex.withLock {
            for ((id, changed, songs) in fetched) {
                cache[id] = CachedSongs(changed, songs)
                result[id] = songs
            }
        }
        return result
    }

    /** Drops all cached song membership. */
    suspend fun clear() {
        mutex.withLock { cache.clear() }
    }

    companion object {
        /**
         * Keeps only playlists whose id is not in [excludedIds] and that have a positive song count.
         * An unknown song count ([Playlist.songCount] null) counts as zero, so such a playlist is dropped.
         */
        fun missingIn(
            playlists: List<Playlist>,
            excludedIds: Set<String>,
        ): List<Playlist> = playlists
            .filter { it.id !in excludedIds && (it.songCount ?: 0) > 0 }

        /**
         * Prunes the given playlist -> song-id map to the ids that [CandidateFilter] keeps for
         * [candidateIds].
         */
        fun merge(wishListPlaylists: Map<String, List<String>>, candidateIds: Set<String>): Map<String, List<String>> {
            val candidates = wishListPlaylists.map { (id, songIds) -> CandidateFilter.Candidate(id, songIds) }
            val kept = CandidateFilter.filterCandidates(candidates, candidateIds)
            return wishListPlaylists.filterKeys { it in kept }
        }
    }
}
