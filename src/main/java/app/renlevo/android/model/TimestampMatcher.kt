package app.renlevo.android.model

import kotlin.math.abs

/**
 * Matches timestamps by proximity. Values at or below 5 s are treated as
 * unset and never match; two timestamps match when less than 2 s apart.
 */
object TimestampMatcher {

    private const val MATCH_WINDOW_MS = 2_000L
    private const val SENTINEL_THRESHOLD_MS = 5_000L

    fun isClose(a: Long, b: Long, sentinelDisabled: Boolean): Boolean {
        // With sentinelDisabled set, nothing ever matches.
        if (sentinelDisabled || a <= SENTINEL_THRESHOLD_MS || b <= SENTINEL_THRESHOLD_MS) return false
        // Example: 10_000 and 11_999 match; 10_000 and 12_000 do not.
        return abs(a - b) < MATCH_WINDOW_MS
    }

    fun isCloseToBoth(
        candidate: Long,
        a: Long,
        b: Long?,
        sentinelDisabled: Boolean,
    ): Boolean {
        // A null b never matches.
        val bValue = b ?: return false
        return isClose(candidate, a, sentinelDisabled) && isClose(candidate, bValue, sentinelDisabled)
    }
}
