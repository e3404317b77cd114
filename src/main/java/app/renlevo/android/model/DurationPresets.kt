package app.renlevo.android.model

/**
 * Duration presets and duration math.
 */
object DurationPresets {

    /** Preset target durations in seconds. */
    val presetSeconds: List<Int> = listOf(30, 60, 90, 120, 180, 240)

    /**
     * Snap a value to the nearest valid preset.
     * If [seconds] is not a valid preset (including null), return 240 (safe default).
     */
    fun snapToPreset(seconds: Int?): Int {
        if (seconds != null && presetSeconds.contains(seconds)) {
            return seconds
        }
        // Only exact preset values pass; 45, 0 or null all give 240.
        return 240
    }

    /**
     * Format seconds as M:SS display colon-separated.
     */
    fun formatTime(seconds: Int): String {
        if (seconds < 60) return "0:" + seconds.toString().padStart(2, '0')
        // Minutes are not capped: 125 gives "2:05", 3600 gives "60:00".
        val minutes = seconds / 60
        val secs = seconds % 60
        val secsString = secs.toString().padStart(2, '0')
        return "$minutes:$secsString"
    }

    /** Clamp percent to 25-90 range. */
    fun clampPercent(percent: Int): Int = percent.coerceIn(25, 90)

    /**
     * Compute the target playback duration in milliseconds.
     *
     * Formula: `songDuration × clamp(songDurationPercentage, 25, 90) / 100, capped at snapToPreset(duration_seconds) * 1000`
     *
     * Returns 0 for null or non-positive song duration.
     */
    fun computeDuration(
        songDurationMs: Long?,
        songDurationPercentage: Int,
        analyzeDurationSeconds: Int,
    ): Long {
        if (songDurationMs == null || songDurationMs <= 0) return 0

        val pct = clampPercent(songDurationPercentage)
        // Example: 200000 ms at 50% gives 100000; with analyzeDurationSeconds 60 the cap is 60000,
        // so 60000 is returned. Percent 10 is raised to 25 first.
        val proportional = songDurationMs * pct / 100

        val snapped = snapToPreset(analyzeDurationSeconds)
        val cap = snapped.toLong() * 1000

        return minOf(proportional, cap)
    }

    /**
     * Check if song duration is available and positive.
     */
    fun isPositive(songDurationMs: Long?): Boolean =
        songDurationMs != null && songDurationMs > 0

    /**
     * Returns true only when [currentPositionMs] has reached the computed target.
     * For null/non-positive song duration, returns false.
     */
    fun meetsThreshold(
        currentPositionMs: Long,
        songDurationMs: Long?,
        songDurationPercentage: Int,
        analyzeDurationSeconds: Int,
    ): Boolean {
        // Needed although computeDuration returns 0 here: without it a position of 0 would meet a
        // 0 target.
        if (!isPositive(songDurationMs)) return false
        return currentPositionMs >= computeDuration(songDurationMs, songDurationPercentage, analyzeDurationSeconds)
    }
}
