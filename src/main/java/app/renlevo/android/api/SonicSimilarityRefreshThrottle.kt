package app.renlevo.android.api

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Throttles background calls to [SubsonicApi.hasSonicSimilarityExtension] to at most one
 * every [REFRESH_THROTTLE_MS].
 */
object SonicSimilarityRefreshThrottle {

    /** Global throttle between refresh attempts (10 minutes). */
    private const val REFRESH_THROTTLE_MS = 10 * 60 * 1000L

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope for later refreshes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * 0 means no request has been made yet.
     */
    private val lastRequestTime = AtomicLong(0L)

    /**
     * Decide whether a refresh is due.
     * @param lastRequest millis timestamp of the last request, or null if never made.
     * @param now current time in millis.
     */
    fun isExpired(lastRequest: Long?, now: Long): Boolean {
        // Exactly ten minutes counts as expired. A now earlier than lastRequest gives a negative
        // gap, which is not expired.
        return lastRequest == null || now - lastRequest >= REFRESH_THROTTLE_MS
    }

    /**
     * Trigger a non-blocking refresh on [api] if the global throttle has expired.
     */
    fun triggerRefresh(api: SubsonicApi?, now: Long = System.currentTimeMillis()) {
        if (api == null) return
        val last = lastRequestTime.get().takeIf { it != 0L }
        if (!isExpired(last, now)) return
        // Claim the refresh slot atomically; losing the race just means another thread won.
        if (!lastRequestTime.compareAndSet(last ?: 0L, now)) return
        // The slot is claimed before the call runs, so a failed call still waits the full
        // interval.
        scope.launch {
            api.hasSonicSimilarityExtension()
        }
    }
}
