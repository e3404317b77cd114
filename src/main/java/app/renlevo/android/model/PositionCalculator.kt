package app.renlevo.android.model

/**
 * Picks the position to report from the player's raw position and an effective one.
 *
 * `raw`: the player's current position.
 * `effective`: the position known from elsewhere, or 0 or less when unknown.
 * `playing`: whether the player is playing.
 */
object PositionCalculator {
    // Raw positions up to this many ms count as near zero.
    const val MS = 250L

    fun calculate(playing: Boolean, raw: Long, effective: Long): Long {
        // A negative raw position is treated as 0.
        val position = raw.coerceAtLeast(0L)
        if (playing) return position
        // Even when paused, a raw position above 250 ms is trusted. For example, 400 stays 400,
        // but 100 with an effective 90_000 gives 90_000.
        if (position > MS) return position
        if (effective <= 0L) return position
        // When not playing, a near-zero raw position gives way to a known effective one.
        return effective
    }
}
