package app.renlevo.android.api.enrich

import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Loads mood-context mix plans for a user. Results are cached per user and time zone
 * for six hours, and concurrent requests for the same user and zone share one load.
 */
class PlanLoader(
    // long-lived scope so a cancelled caller can't discard the fetch mid-way
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val mutex = Mutex()
    private val cache = HashMap<String, CacheEntry>()
    private val inFlight = HashMap<String, Deferred<List<MoodContextMixPlan>>>()

    suspend fun loadPlans(
        username: String,
        nowMs: Long,
        zone: ZoneId,
        pageFetcher: suspend (windowFromMs: Long, page: Int) -> List<LastFmPlay>,
    ): List<MoodContextMixPlan> {
        // Lowercasing with the root locale lets case variants of a username share one entry. The
        // zone is part of the key because grouping depends on it.
        val key = username.lowercase(Locale.ROOT) + "|" + zone.id

        val task = mutex.withLock {
            val cached = cache[key]
            // cached plans are reused for 6 hours
            if (cached != null && nowMs - cached.savedAtMs < 21600000L) {
                return cached.plans
            }
            // Callers that arrive while a load runs join it instead of starting another. The load
            // keeps the first caller's nowMs and pageFetcher.
            inFlight[key] ?: scope.async { buildPlans(key, nowMs, zone, pageFetcher) }
                .also { inFlight[key] = it }
        }

        // Awaited outside the lock so other users' lookups are not blocked by a slow fetch.
        return task.await()
    }

    suspend fun loadPlansFromApi(
        username: String,
        api: LastFmClient,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<MoodContextMixPlan> {
        // The end is fixed once, so every page queries the same window, in seconds.
        val windowEndSec = MoodContextAnalyzer.floorToHour(nowMs) / 1000
        return loadPlans(username, nowMs, zone) { fromMs, page ->
            api.getRecentTracks(username, 200, page, fromMs / 1000, windowEndSec)
        }
    }

    /**
     * Pages plays from the window start (at most ten pages) and groups them into plans.
     * A failure on the first page yields an empty list; a failure on a later page keeps
     * the plays fetched so far. After any failure the result is not cached.
     */
    private suspend fun buildPlans(
        key: String,
        nowMs: Long,
        zone: ZoneId,
        pageFetcher: suspend (windowFromMs: Long, page: Int) -> List<LastFmPlay>,
    ): List<MoodContextMixPlan> {
        var plans: List<MoodContextMixPlan> = emptyList()
        var cacheable = true
        try {
            val windowStart = MoodContextAnalyzer.floorToDay(nowMs)
            val allPlays = mutableListOf<LastFmPlay>()
            var currentPage = 1
            while (currentPage <= 10) {
                val pagePlays = try {
                    pageFetcher(windowStart, currentPage)
                } catch (e: CancellationException) {
                    cacheable = false
                    throw e
                } catch (e: Exception) {
                    cacheable = false
                    // The finally block still runs here, clearing the in-flight entry without
                    // caching this empty result.
                    if (currentPage == 1) return emptyList()
                    break
                }
                if (pagePlays.isEmpty()) break
                allPlays.addAll(pagePlays)
                currentPage++
            }
            plans = MoodContextAnalyzer.buildMoodGroups(allPlays, zone)
            return plans
        } finally {
            // runs even when cancelled so the in-flight entry is always cleared
            withContext(NonCancellable) {
                mutex.withLock {
                    if (cacheable) {
                        // Stamped with the request time, not the completion time.
                        cache[key] = CacheEntry(plans, nowMs)
                    }
                    inFlight.remove(key)
                }
            }
        }
    }

    private class CacheEntry(val plans: List<MoodContextMixPlan>, val savedAtMs: Long)

    companion object {
        val instance: PlanLoader by lazy { PlanLoader() }
    }
}
