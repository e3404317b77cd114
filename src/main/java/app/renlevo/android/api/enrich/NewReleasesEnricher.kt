package app.renlevo.android.api.enrich

import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistSelector
import app.renlevo.android.model.NewRelease
import app.renlevo.android.model.NewReleaseSelector
import app.renlevo.android.model.NewReleaseUtils
import app.renlevo.android.model.NewReleasesCacheEntry
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Maintains a per-artist cache of recent release groups.
 * Each pass answers from the cache immediately (delivered through
 * [onPartialResult]) and only queries the lookup for the artists picked by
 * [ArtistSelector] from their last fetch time.
 *
 * A failed lookup marks the pass as incomplete; when the failure is
 * retryable, the pass stops instead of moving on to the next artist.
 * Updates made so far are still persisted and returned.
 */
class NewReleasesEnricher(
    private val api: ReleaseLookup,
    private val cacheFile: File,
    private val todayProvider: () -> LocalDate = { LocalDate.now() },
    private val nowMillisProvider: () -> Long = { System.currentTimeMillis() },
) {
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }
    private var cache: MutableMap<String, NewReleasesCacheEntry>? = null

    /** Whether the most recent failed lookup was retryable. */
    private var retryable = false

    /**
     * Refresh the due artists and return the current view across the full
     * [artists] list. [onPartialResult] fires once with the cached view before
     * any network work.
     */
    suspend fun fetchNewReleases(
        artists: List<Artist>,
        months: Int = 24,
        onPartialResult: ((List<NewRelease>) -> Unit)? = null,
    ): NewReleasesPass = mutex.withLock {
        val cache = loadCache()
        val ownedIds = artists.map { it.id }.toSet()

        // This view comes from the cache alone, before any lookup runs.
        onPartialResult?.invoke(
            NewReleaseSelector.selectNewReleases(cache, ownedIds, todayProvider(), months),
        )

        val sorted = ArtistSelector.sortByAlbumCount(artists)
        val freshness = cache.mapValues { it.value.fetchedAtMs }
        val due = ArtistSelector.pickFreshArtists(sorted, freshness, nowMillisProvider())

        var touched = false
        var refreshComplete = true
        for (artist in due) {
            val entry = fetchArtistEntry(artist)
            if (entry != null) {
                cache[artist.id] = entry
                touched = true
                continue
            }
            refreshComplete = false
            // A retryable failure ends the pass, leaving the remaining due artists for a later
            // pass; other failures move on to the next artist.
            if (retryable) break
        }
        // The file is written only when at least one entry was replaced.
        if (touched) saveCache(cache)

        NewReleasesPass(
            releases = NewReleaseSelector.selectNewReleases(cache, ownedIds, todayProvider(), months),
            refreshComplete = refreshComplete,
        )
    }

    /**
     * Looks up the release groups of one artist. Returns null when a lookup
     * fails, recording in [retryable] whether that failure was retryable.
     */
    private suspend fun fetchArtistEntry(artist: Artist): NewReleasesCacheEntry? {
        // The timestamp is taken before the lookups, so it marks when this fetch started.
        val fetchedAtMs = nowMillisProvider()
        val mbid = artist.musicBrainzId?.takeIf { it.isNotBlank() }
            ?: runCatching { api.lookupArtistMbid(artist.name) }.getOrElse { error ->
                if (error is CancellationException) throw error
                // This field is written just before every null return, so the check after a null
                // entry always reads the current lookup's result.
                retryable = isRetryableError(error)
                return null
            }
            ?: return NewReleasesCacheEntry(fetchedAtMs, artistMbid = null, releases = emptyList())
        val groups = runCatching { api.fetchReleaseGroups(mbid) }.getOrElse { error ->
            if (error is CancellationException) throw error
            retryable = isRetryableError(error)
            return null
        }

        // Drop releases without a parseable date or dated before the window start.
        val windowStart = NewReleaseUtils.windowStart(todayProvider())
        val releases = buildList {
            for (rg in groups) {
                val releaseDate = NewReleaseUtils.parseReleaseDate(rg.firstReleaseDate) ?: continue
                if (releaseDate.isBefore(windowStart)) continue
                add(
                    NewRelease.createRelease(
                        releaseGroupMbid = rg.id,
                        title = rg.title,
                        artistName = artist.name,
                        artistId = artist.id,
                        date = releaseDate,
                        primaryType = rg.primaryType.orEmpty(),
                    ),
                )
            }
        }
        return NewReleasesCacheEntry(fetchedAtMs, mbid, releases)
    }

    /**
     * True for IOExceptions, except those whose message is an "HTTP <code>"
     * status other than 429 or 5xx - false for any other error.
     */
    private fun isRetryableError(error: Throwable): Boolean {
        if (error !is IOException) return false
        // An IOException without a message is treated as retryable.
        val msg = error.message ?: return true
        if (msg.startsWith("HTTP ")) {
            // For example, "HTTP 429" and "HTTP 503" are retryable, "HTTP 404" is not, and "HTTP
            // abc" is retryable because its code does not parse.
            val code = msg.removePrefix("HTTP ").trim().toIntOrNull() ?: return true
            return code == 429 || code >= 500
        }
        return true
    }

    private suspend fun loadCache(): MutableMap<String, NewReleasesCacheEntry> {
        // The file is read only on the first pass; later passes reuse this in-memory map, which
        // the mutex guards.
        cache?.let { return it }
        val loaded = withContext(Dispatchers.IO) {
            runCatching {
                if (cacheFile.isFile) {
                    json.decodeFromString(
                        MapSerializer(String.serializer(), NewReleasesCacheEntry.serializer()),
                        cacheFile.readText(),
                    )
                } else emptyMap()
            }.getOrDefault(emptyMap())
        }
        return loaded.toMutableMap().also { cache = it }
    }

    /**
     * Persists the cache by writing a tmp file and renaming it over
     * [cacheFile].
     */
    private suspend fun saveCache(entries: Map<String, NewReleasesCacheEntry>): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                cacheFile.parentFile?.mkdirs()
                // The tmp file sits beside the target so the rename stays within one directory.
                val tmp = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
                tmp.writeText(
                    json.encodeToString(
                        MapSerializer(String.serializer(), NewReleasesCacheEntry.serializer()),
                        entries,
                    ),
                )
                if (!tmp.renameTo(cacheFile)) {
                    // If the rename fails, copy the contents over and remove the tmp file.
                    cacheFile.writeText(tmp.readText())
                    tmp.delete()
                }
            }
        }
}
