package app.renlevo.android.api

import app.renlevo.android.model.CreditSync
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Resolves artist cover ids and stores the artist art under every
 * configured id. Two paths:
 *
 * - Track-driven: when a track starts, the distinct artist ids of its
 *   credits are resolved on a serial background queue and stored.
 *
 * - Backfill: a batch walk over a list of tracks that stores art for
 *   every artist whose cached cover is not yet present under the
 *   preferred id.
 */
class ArtistArtBackfill(
    private val scope: CoroutineScope,
    private val clientProvider: () -> SubsonicApi?,
    private val idsProvider: () -> List<Int>,
    private val existsCheck: (String, Int?) -> Boolean,
    private val storeCall: suspend (SubsonicApi, String, Int?) -> CreditSync.StoreResult,
    private val isDisabled: () -> Boolean,
    private val cache: ArtCache,
    private val logger: (String) -> Unit,
) {
    /** Cache of artist id to cover art id used by the backfill. */
    interface ArtCache {
        fun get(artistId: String): String?
        fun put(artistId: String, coverArtId: String)
    }

    private val pendingIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val queue = Channel<String>(capacity = Channel.UNLIMITED)

    init {
        // Serial worker: queued artist ids are processed one at a time.
        scope.launch {
            for (artistId in queue) {
                try {
                    processArtist(artistId)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope stops the worker instead of being
                    // logged as a per-artist failure.
                    throw e
                } catch (e: Exception) {
                    // One failing artist is logged and the loop moves on to the next queued id.
                    pendingIds.remove(artistId)
                    logger("[artist-art] $artistId: ${e::class.simpleName}")
                }
            }
        }
    }

    /**
     * Queues the distinct artist ids of the track's credits and records
     * them as pending. The lock makes the pending set's read-then-insert
     * atomic; queue sends stay outside it (unlimited channel,
     * non-suspending send).
     */
    fun enqueue(track: Track) {
        // Without the lock, two concurrent calls for tracks sharing an artist could both see the
        // id as absent and queue it twice.
        synchronized(pendingIds) {
            val ids = CreditSync.collectDistinctArtists(
                listOf(CreditSync.Credit.fromTrack(track)),
                pendingIds,
            )
            pendingIds.addAll(ids)
            // The ids leave the lock and are sent afterwards; trySend on an unlimited channel does
            // not suspend.
            ids
        }.forEach { queue.trySend(it) }
    }

    private suspend fun processArtist(artistId: String) {
        if (isDisabled()) { pendingIds.remove(artistId); return }
        val api = clientProvider() ?: run { pendingIds.remove(artistId); return }
        val coverArtId = fetchCoverArtId(api, artistId) ?: run { pendingIds.remove(artistId); return }
        val ids = idsProvider()
        val first = CreditSync.maxPresentValue(ids)
        // Store under the preferred id first; only if that succeeded,
        // store under the remaining ids.
        if (storeCall(api, coverArtId, first) != CreditSync.StoreResult.STORED) {
            pendingIds.remove(artistId)
            return
        }
        for (id in ids) {
            if (id != first) storeCall(api, coverArtId, id)
        }
    }

    /**
     * Cover id for one artist: the cached value, else one
     * getArtistInfo lookup. Any failure yields null; a non-blank
     * result is cached.
     */
    private suspend fun fetchCoverArtId(api: SubsonicApi, artistId: String): String? {
        cache.get(artistId)?.let { return it }
        val coverArtId = try {
            api.getArtistWithAlbums(artistId).first.coverArtId
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Blank or failed lookups are not cached, so a later call asks the server again.
        if (!coverArtId.isNullOrBlank()) {
            cache.put(artistId, coverArtId)
            return coverArtId
        }
        return null
    }

    /**
     * Variant for the batch walk: returns null on an
     * [ApiErrors.ServerErrorException] or when the artist has no cover
     * id, "\u0000no-answer" on any other failure, else the cover id,
     * which is also cached.
     */
    private suspend fun fetchCoverArtIdSafely(api: SubsonicApi, artistId: String): String? {
        val coverArtId = try {
            api.getArtistWithAlbums(artistId).first
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiErrors.ServerErrorException) {
            return null
        } catch (e: Exception) {
            // The leading NUL character sets this marker apart from a cover id returned by the
            // server; the store callback maps it to UNAVAILABLE, while null maps to MISSING.
            return "\u0000no-answer"
        }.coverArtId
        if (!coverArtId.isNullOrBlank()) {
            cache.put(artistId, coverArtId)
            return coverArtId
        }
        return null
    }

    /**
     * Batch walk over the artists of the given tracks, skipping those
     * whose cached cover already exists under the preferred id.
     * Returns the number stored this run.
     */
    suspend fun backfill(tracks: List<Track>): Int {
        if (isDisabled()) return 0
        val api = clientProvider() ?: return 0
        val ids = idsProvider()
        val first = CreditSync.maxPresentValue(ids)
        val credits = tracks.map { CreditSync.Credit.fromTrack(it) }
        // Credits that have album artists drop their track artist id.
        .map { credit ->
            if (credit.albumArtistIds.isNotEmpty()) credit.copy(trackArtistId = null)
            else credit
        }
        val ids2 = CreditSync.collectDistinctArtists(credits, emptySet())
        val pending = ids2.filter { id ->
            val coverArtId = cache.get(id)
            // An artist is pending when no cover id is cached or the cached cover is absent under
            // the preferred id.
            coverArtId == null || !existsCheck(coverArtId, first)
        }
        if (pending.isEmpty()) return 0
        // Cover ids resolved by the store callback, reused when filling
        // the remaining ids.
        val coverById = HashMap<String, String>()
        val stored = CreditSync.storeWithRetry(
            pending,
            store = { id ->
                val coverArtId = cache.get(id) ?: fetchCoverArtIdSafely(api, id)
                when {
                    coverArtId == null -> CreditSync.StoreResult.MISSING
                    coverArtId == "\u0000no-answer" -> CreditSync.StoreResult.UNAVAILABLE
                    else -> {
                        coverById[id] = coverArtId
                        // A cover that already exists counts as STORED without another store call.
                        if (existsCheck(coverArtId, first)) CreditSync.StoreResult.STORED
                        else storeCall(api, coverArtId, first)
                    }
                }
            },
            onStored = storeMissing@{ id ->
                val coverArtId = coverById[id] ?: return@storeMissing
                for (idx in ids) {
                    // Only ids where the cover is not yet present are written.
                    if (idx != first && !existsCheck(coverArtId, idx)) {
                        storeCall(api, coverArtId, idx)
                    }
                }
            },
        )
        // Record every resolved artist as pending.
        pendingIds.addAll(ids2)
        if (stored > 0) {
            logger("[artist-art] backfill stored $stored of ${pending.size} artists")
        }
        return stored
    }

    private companion object
}
