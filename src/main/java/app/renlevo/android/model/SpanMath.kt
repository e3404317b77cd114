package app.renlevo.android.model

/**
 * Pure time-span helpers.
 */
object SpanMath {

    /**
     * Maps [timeMs] into the unit interval [0, 1) relative to the enclosing [spanMs]-ms grid.
     * Negative times fold up into [0, 1).
     *
     * A non-positive or non-finite [spanMs], or a non-finite [timeMs], returns `0.0`, to avoid
     * `NaN`/`Infinity` reaching the caller.
     */
    fun wrapRatio(timeMs: Double, spanMs: Double): Double {
        if (
            !timeMs.isFinite() || !spanMs.isFinite() || spanMs <= 0.0
        ) return 0.0
        // Kotlin's % keeps the dividend's sign: -250 % 1000 is -250, so adding the span gives 750
        // and a ratio of 0.75.
        val r = timeMs % spanMs
        val positive = if (r < 0) {
            r + spanMs
        } else {
            r
        }
        val ratio = positive / spanMs
        // Float rounding can push a just-negative remainder's ratio to exactly 1.0
        // (e.g. timeMs = -1, spanMs = 1e16); clamp to the documented [0, 1) range.
        return if (ratio < 1.0) ratio else 0.0
    }

    /**
     * Maps a normalized position [frac] in [0, 1] onto [-0.2·overshoot, overshoot]: a margin of
     * [TRACK_OVERSHOOT_FRACTION] times [overshoot] is added before the start.
     */
    fun scaleWithPadding(frac: Double, overshoot: Float): Float {
        val over = overshoot * TRACK_OVERSHOOT_FRACTION
        // With overshoot 100, over is 20: frac 0 gives -20, frac 1 gives -20 + 1 * 120 = 100.
        return over * -1f + frac.toFloat() * (overshoot + over)
    }

    /** Fraction of [scaleWithPadding]'s size added as margin before the start. */
    private const val TRACK_OVERSHOOT_FRACTION = 0.2f
}
