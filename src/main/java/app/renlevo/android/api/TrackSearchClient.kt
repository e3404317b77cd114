package app.renlevo.android.api

import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackPager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Track search over a Subsonic-protocol source. Requests are serialized by a mutex and paged
 * through a [TrackPager] built on the source's song search, album list and album lookups.
 */
class TrackSearchClient(
    private val source: SubsonicApi,
    albumPageSize: Int = 500,
    albumFetchWidth: Int = 4,
    isReady: () -> Boolean = { source.needsSync() },
) {
    // Serializes loadTracks so only one fetchTracks call runs on the pager at a time.
    private val mutex = Mutex()

    /** Pager over the source's song search and alphabetical album listings. */
    private val paginator =
        TrackPager(
            isClassicServer = isReady,
            searchTracks = { offset, count, folderIds ->
                source.loadTracks(offset, count, folderIds)
            },
            loadAlbumPage = { offset, size, folderIds ->
                source.fetchAlbumList(
                    AlbumSortType.ALPHABETICAL_BY_NAME,
                    size,
                    offset,
                    folderIds,
                )
            },
            loadAlbumSongs = { albumIds ->
                coroutineScope { albumIds.map { async { source.getAlbumWithSongs(it).second } }.awaitAll() }
            },
            albumPageSize = albumPageSize,
            albumFetchWidth = albumFetchWidth,
        )

    suspend fun loadTracks(offset: Int, count: Int, tokens: List<String>): List<Track> =
        mutex.withLock {
            paginator.fetchTracks(offset, count, tokens)
        }

    /** Caches the client for a source, rebuilding it only when the source changes. */
    class ClientCache {
        @Volatile
        private var cached: Pair<SubsonicApi, TrackSearchClient>? = null

        /**
         * Synchronized so concurrent callers for a new source build and store only one client.
         */
        @Synchronized
        fun forSource(source: SubsonicApi): TrackSearchClient {
            // Read once so the check and the return use the same pair.
            val c = cached
            // Identity, not equality, decides reuse: an equal but distinct source instance gets a
            // fresh client.
            if (c != null && c.first === source) return c.second
            // Only one source is cached at a time, so switching sources replaces the previous
            // client.
            return TrackSearchClient(source).also { cached = source to it }
        }
    }
}
