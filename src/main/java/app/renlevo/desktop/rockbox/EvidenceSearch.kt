package app.renlevo.desktop.rockbox

import app.renlevo.android.api.ApiErrors
import app.renlevo.android.api.SubsonicApi
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Read-only presence evidence: samples track ids from a Rockbox device index and
 * checks how many of them the server knows. Evidence counts as conclusive only when
 * matches >= min(sampled, 3). Any UNKNOWN lookup makes the whole counting null.
 */
object EvidenceSearch {

    enum class MatchResult { FOUND, ABSENT, UNKNOWN }

    data class Evidence(val found: Int, val sampled: Int) {
        /** Conclusive = matches >= min(sampled,3). */
        val isConclusive: Boolean get() {
            if (sampled <= 0) return false
            // Small samples need every id found. Example: sampled=2 needs found=2, while sampled=5
            // needs only 3.
            val floor = minOf(sampled, 3)
            return found >= floor
        }
    }

    val cache: EvidenceCache = EvidenceCache()

    /**
     * Deterministic sample for track-id evidence.
     *  - Blank values are dropped, the rest is made distinct and sorted.
     *  - If that list's size <= limit, it is returned as is.
     *  - Otherwise, return `limit` evenly-spaced elements across the sorted list
     *    (indices i * (n-1) / (limit-1) for i in 0 until limit).
     */
    fun sampleValues(collection: Collection<String>, limit: Int = 5): List<String> {
        val ordered = collection.filter { it.isNotBlank() }.distinct().sorted()
        if (limit <= 0) return emptyList()
        if (ordered.size <= limit) return ordered
        // Handled separately because the spacing formula divides by limit-1.
        if (limit == 1) return listOf(ordered.first())
        // Evenly spaced picks always include the first and last id. Example: n=11, limit=5 gives
        // indices 0, 2, 5, 7, 10 (i*10/4).
        return (0 until limit).map { i ->
            ordered[i * (ordered.size - 1) / (limit - 1)]
        }
    }

    /** Sampled track ids of the device index fed to [countMatches], or null when the index is flagged. */
    fun sampleTrackIds(device: RockboxDevice): List<String>? {
        val (index, incomplete) = SyncManifestStore.load(SyncManifestStore.configFile(device))
        if (incomplete) return null
        return sampleValues(index.keys)
    }

    /**
     * Core evidence counter over a candidate id list.
     *  - empty → null
     *  - Per id, sequentially: FOUND ++ ; ABSENT +0 ; UNKNOWN → null for the whole counting.
     *  - Returns Evidence(found, sampled) with sampled = input size.
     */
    suspend fun countMatches(
        ids: List<String>,
        matchById: suspend (String) -> MatchResult,
    ): Evidence? {
        if (ids.isEmpty()) return null
        var found = 0
        for (id in ids) {
            when (matchById(id)) {
                MatchResult.FOUND -> found++
                MatchResult.ABSENT -> Unit
                // Returns at once, so the remaining ids are never queried.
                MatchResult.UNKNOWN -> return null  // per-id UNKNOWN → whole-function UNKNOWN
            }
        }
        return Evidence(found, ids.size)
    }

    /**
     * In-memory evidence cache keyed by device mount, artist/album and the sampled ids.
     * Only non-null results are stored.
     */
    class EvidenceCache {
        private val evidenceByKey = ConcurrentHashMap<String, Evidence>()

        /** Returns cached evidence or counts it with [matchById], giving up after 10 seconds. */
        suspend fun getOrCompute(
            deviceMount: String,
            artistAlbum: String,
            trackIds: List<String>,
            matchById: suspend (String) -> MatchResult,
        ): Evidence? {
            if (trackIds.isEmpty()) return null
            // The sampled ids are part of the key, so a changed device index produces a fresh
            // entry.
            val key = listOf(deviceMount, artistAlbum, trackIds.joinToString(",")).joinToString("\u0000")
            evidenceByKey[key]?.let { return it }
            // A timeout or any UNKNOWN lookup yields null, which is never stored, so the next call
            // for the same key queries the server again.
            val e = withTimeoutOrNull(10000L) {
                countMatches(trackIds, matchById)
            } ?: return null  // no cache
            evidenceByKey[key] = e
            return e
        }

        /**
         * Samples the device's track ids off the main thread (any failure → null),
         * then counts them against the server through the cache.
         */
        suspend fun evaluate(
            device: RockboxDevice,
            rockboxApi: SubsonicApi,
            artistName: String?,
            albumTitle: String?,
        ): Evidence? {
            val ids = withContext(Dispatchers.IO) {
                runCatching { sampleTrackIds(device) }.getOrNull()
            } ?: return null
            val mount = device.mountPath
            // A null artist or album becomes an empty string, so a missing name still gives a
            // usable key.
            val k = (artistName ?: "") + "|" + (albumTitle ?: "")
            return getOrCompute(mount, k, ids) { id ->
                matchTrack(rockboxApi, id)
            }
        }
    }

    /**
     * Looks the id up on the server: the same id back → FOUND, server error code 70 →
     * ABSENT, any other result or failure → UNKNOWN. Cancellation is rethrown.
     */
    suspend fun matchTrack(
        api: SubsonicApi,
        id: String,
    ): MatchResult {
        return try {
            // Any other id coming back proves nothing about absence, so it counts as UNKNOWN.
            if (api.loadTrack(id).id == id) MatchResult.FOUND else MatchResult.UNKNOWN
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiErrors.ServerErrorException) {
            if (e.code == 70) MatchResult.ABSENT else MatchResult.UNKNOWN
        } catch (e: Exception) {
            MatchResult.UNKNOWN
        }
    }
}
