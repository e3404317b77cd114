package app.renlevo.android.api.releasedates

import app.renlevo.android.api.sync.LibrarySource
import app.renlevo.android.api.SubsonicException
import app.renlevo.android.model.Album
import app.renlevo.android.model.BatchPager
import app.renlevo.android.model.ReleaseAnniversary
import app.renlevo.android.model.ReleaseDateEntry
import app.renlevo.android.model.ReleaseDateIndexMeta
import app.renlevo.android.model.ReleaseDates
import app.renlevo.android.model.ReleaseDay
import app.renlevo.android.model.SyncDecider
import app.renlevo.android.model.SyncDecider.CacheDecision
import app.renlevo.android.model.SyncDecider.WalkState

import java.io.File
import java.security.MessageDigest
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Index of album release dates, kept in memory and, when a [directory] is given, persisted as JSON
 * per library and scope ids. Concurrent loads for the same key share one walk.
 */
class ReleaseDateIndex(
    private val directory: File?,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val pageSize: Int = 500,
    private val maxAlbums: Int = 100_000,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val lock = Any()
    private var cachedKey: String? = null
    private var cachedStored: Stored? = null
    private val inFlight = HashMap<String, Deferred<List<ReleaseDateEntry>?>>()
    // SupervisorJob keeps one failed walk from cancelling the scope and the other in-flight walks.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Shared loader: one in-flight walk per key. `null` when no index is available.
     */
    suspend fun loadShared(
        source: LibrarySource,
        ids: Collection<String>,
        forceRefresh: Boolean,
    ): List<ReleaseDateEntry>? {
        val libraryId = source.getLibraryId()
        // Duplicates and order don't change the key: ["b","a","a"] gives "lib#a,b", the same as
        // ["a","b"].
        val sortedIds = ids.distinct().sorted()
        val key = buildKey(libraryId, sortedIds)
        val deferred = synchronized(lock) {
            // `LAZY` — started only after leaving the lock.
            inFlight.getOrPut(key) {
                scope.async(start = CoroutineStart.LAZY) {
                    try {
                        // Disk persistence needs both a non-empty libraryId and a directory.
                        // Otherwise the index lives only in memory.
                        val persist = libraryId.isNotEmpty() && directory != null
                        resolveEntries(source, sortedIds, key, persist, forceRefresh)
                    } finally {
                        // This runs on success, failure or cancellation, so the next call after a
                        // walk finishes starts a fresh one instead of reusing a finished deferred.
                        synchronized(lock) { inFlight.remove(key) }
                    }
                }
            }
        }
        // Every caller starts the shared deferred, and starting an already-started one has no
        // effect. Starting outside the lock keeps the walk from running while the lock is held,
        // and all callers then await the same result.
        deferred.start()
        return deferred.await()
    }

    /**
     * The anniversaries among the stored releases for today's date in [zone]. An empty list when
     * there is no index yet or nothing matches.
     */
    suspend fun getReleaseDates(
        source: LibrarySource,
        ids: Collection<String>,
        forceRefresh: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<ReleaseAnniversary> {
        val entries = loadShared(source, ids, forceRefresh) ?: return emptyList()
        val today = ReleaseDay.fromEpochMillis(clock(), zone)
        return ReleaseDates.anniversariesOn(entries, today)
    }

    /** Decide → gate → fetch → store. */
    private suspend fun resolveEntries(
        source: LibrarySource,
        ids: List<String>,
        key: String,
        persist: Boolean,
        forceRefresh: Boolean,
    ): List<ReleaseDateEntry>? {
        val stored = readStored(key, persist)
        val now = clock()

        return when (
            SyncDecider.cacheDecision(
                meta = stored?.meta,
                nowMs = now,
                forceRefetch = forceRefresh,
            )
        ) {
            CacheDecision.USE_CACHE -> stored?.entries

            CacheDecision.WALK -> {
                // Capture a gate fingerprint; drop it while a rescan is running so a mid-rescan
                // walk isn't recorded as current.
                val probe = probeRemote(source)
                val scanning = confirmChanged(source, probe)
                val gate = if (scanning) null else probe.lastModified
                fetchAndStore(source, ids, key, persist, gate, stored)
            }

            CacheDecision.ASK_GATE -> {
                // With no stored index there is nothing to fall back on, so callers get null.
                if (stored == null) return null
                val gate = probeRemote(source)
                if (gate.failed) {
                    stored.entries // can't verify freshness — keep cached
                } else when (SyncDecider.walkDecision(stored.meta, gate.lastModified, now)) {
                    WalkState.UNCHANGED -> {
                        // Only lastChecked moves forward here. The entries and lastModified stay
                        // as stored.
                        writeStored(stored.copy(meta = stored.meta.copy(checkedAtMs = now)), key, persist)
                        stored.entries
                    }

                    WalkState.WALK -> {
                        // While a rescan is running, keep the old lastModified so the next check
                        // walks again.
                        val scanning = confirmChanged(source, gate)
                        val effectiveLastModified = if (scanning) stored.meta.lastModified else gate.lastModified
                        fetchAndStore(source, ids, key, persist, effectiveLastModified, stored)
                    }
                }
            }
        }
    }

    private data class Gate(val lastModified: Long?, val failed: Boolean)

    /** Freshness probe. `failed` means the gate request itself failed; an API error counts as an
     *  answer without a freshness signal. */
    private suspend fun probeRemote(source: LibrarySource): Gate =
        try {
            Gate(lastModified = source.loadAlbumDetail(clock()).lastModified, failed = false)
        } catch (e: CancellationException) {
            throw e
        } catch (_: SubsonicException.ApiErrorException) {
            Gate(lastModified = null, failed = false)
        } catch (_: Exception) {
            Gate(lastModified = null, failed = true)
        }

    /** `true` while a rescan is in progress; asked only when the probe returned a lastModified.
     *  Errors count as not scanning. */
    private suspend fun confirmChanged(source: LibrarySource, probe: Gate): Boolean {
        if (probe.lastModified == null) return false // no lastModified: nothing to confirm
        return try {
            source.isScanning()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    private suspend fun fetchAndStore(
        source: LibrarySource,
        ids: List<String>,
        key: String,
        persist: Boolean,
        gateLastModified: Long?,
        stored: Stored?,
    ): List<ReleaseDateEntry>? {
        val albums = try {
            fetchAlbums(source, ids)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            return stored?.entries // mid-rebuild failure keeps the old index, never strands a partial
        }
        val entries = albums.mapNotNull { ReleaseDateEntry.fromAlbum(it) }
        val now = clock()
        // count is the number of albums fetched, which can be more than the entries kept, since
        // albums without a usable date are dropped.
        writeStored(Stored(ReleaseDateIndexMeta(gateLastModified, now, now, walkedAlbums = albums.size), entries), key, persist)
        return entries
    }

    /** Walks pages to the end, deduping re-sorted boundary albums via [BatchPager] and bounding by
     *  [maxAlbums]. */
    private suspend fun fetchAlbums(source: LibrarySource, ids: List<String>): List<Album> {
        val results = mutableListOf<Album>()
        val pager = BatchPager(pageSize)
        var offset = 0
        while (results.size < maxAlbums) {
            val batch = source.listAlbums(offset = offset, size = pageSize, folderIds = ids)
            results += pager.dedupeBy(batch, key = Album::id)
            if (pager.isReachedEnd) break
            // The offset advances by the raw batch size, not the deduped count, so paging follows
            // the server's positions.
            offset += batch.size
        }
        // A whole page is appended before the size check, so the result can overshoot. With
        // maxAlbums 1200 and pageSize 500, three pages give 1500, trimmed to 1200.
        return if (results.size > maxAlbums) results.subList(0, maxAlbums) else results
    }

    private fun cacheFile(key: String): File? =
        directory?.let { File(it, "${sha256Hex(key)}.json") }

    private fun readStored(key: String, persist: Boolean): Stored? {
        synchronized(lock) {
            // Only one key is held in memory, so loading another key replaces it.
            if (cachedKey == key && cachedStored != null) return cachedStored
        }
        if (!persist) return null
        val file = cacheFile(key) ?: return null
        if (!file.isFile) return null
        // A missing, unreadable or malformed file counts as no stored index.
        val stored = runCatching { json.decodeFromString<Stored>(file.readText()) }.getOrNull() ?: return null
        synchronized(lock) {
            cachedKey = key
            cachedStored = stored
        }
        return stored
    }

    private fun writeStored(stored: Stored, key: String, persist: Boolean) {
        // Memory is updated before the disk write, so a failed write still serves this process
        // with the new data.
        synchronized(lock) {
            cachedKey = key
            cachedStored = stored
        }
        if (!persist) return
        val file = cacheFile(key) ?: return
        runCatching {
            file.parentFile?.mkdirs()
            // Writing to a temp file, then renaming, keeps a half-written file from replacing a
            // good one. When the rename fails, the target is deleted and the rename retried. Any
            // failure here is ignored.
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(json.encodeToString(stored))
            if (!temp.renameTo(file)) {
                file.delete()
                temp.renameTo(file)
            }
        }
    }

    /** Envelope persisted to disk. */
    @Serializable
    private data class Stored(
        val meta: ReleaseDateIndexMeta,
        val entries: List<ReleaseDateEntry>,
    )

    companion object {
        private val json = Json {
            // Unknown fields in an older or newer file are skipped instead of failing the decode.
            ignoreUnknownKeys = true
            encodeDefaults = false
        }

        fun buildKey(libraryId: String, sortedIds: List<String>): String =
            "$libraryId#${sortedIds.joinToString(",")}"

        /** Cache-file name: SHA-256 of the key, so ids can't shape the filename. */
        private fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
