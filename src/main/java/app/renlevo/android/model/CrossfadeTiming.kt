/*
 * Small crossfade timing formulas in milliseconds: fade length, total length, start delay, and the
 * start and preload gates.
 */
package app.renlevo.android.model

object CrossfadeTiming {

    /**
     * Half the crossfade seconds in ms, capped at 2000, plus 100: 3 s gives 1600 and 10 s gives
     * 2100.
     */
    fun computeFadeMs(crossfadeSeconds: Float): Long {
        val half = crossfadeSeconds * 500f
        return minOf(2000L, half.toLong()) + 100L
    }

    fun computeTotalMs(crossfadeSeconds: Float): Long =
        computeFadeMs(crossfadeSeconds) + 1000L

    fun isStartAllowed(positionMs: Long, gapless: Boolean): Boolean =
        gapless || positionMs >= 1000L

    /**
     * Negative positions count as 0 before the 100 ms lead, which PlaybackSpeedUtil scales for the
     * playback speed, is added.
     */
    fun computeDelayMs(positionMs: Long, speed: Double): Long {
        val lead = PlaybackSpeedUtil.scaleDuration(100L, speed)
        return positionMs.coerceAtLeast(0L) + lead
    }

    fun isCrossfadeActive(enabled: Boolean, crossfadeSeconds: Float? = null): Boolean =
        enabled && (crossfadeSeconds == null || crossfadeSeconds > 0f)

    fun isPreloadEligible(alreadyQueued: Boolean, remainingMs: Long): Boolean =
        !alreadyQueued && remainingMs >= 300L
}
