package app.renlevo.android.model

/**
 * Pure easing math for lyric lines, free of Android types.
 */
object LyricEasing {
    /**
     * [spanFraction] scaled by `userHeld / dragDelta` when `0 < userHeld <= dragDelta`;
     * otherwise [spanFraction] unchanged. The whole span (1) gives the ratio itself.
     */
    fun ratioScaled(dragDelta: Float, userHeld: Float, spanFraction: Float = 1f): Float =
        if (dragDelta <= 0f || userHeld <= 0f || userHeld > dragDelta) spanFraction
        else userHeld / dragDelta * spanFraction

    /** `1f` while [clampActive], otherwise [ratioScaled]. */
    fun conditionalRatio(
        clampActive: Boolean,
        dragDelta: Float,
        userHeld: Float,
        spanFraction: Float,
    ): Float = if (clampActive) 1f else ratioScaled(dragDelta, userHeld, spanFraction)

    /**
     * Offset of `-lineStartPx * springCap * (1 - userHeld) / 2`, or `0f` when
     * [userHeld] is at least 1 or [lineStartPx] is not positive.
     */
    fun dampedOffset(
        lineStartPx: Float,
        userHeld: Float,
        springCap: Float = 1.2f,
    ): Float {
        if (userHeld >= 1f || lineStartPx <= 0f) return 0f
        // E.g. lineStartPx 100, userHeld 0.5 and springCap 1.2 give -(100 * 1.2 * 0.5) / 2 = -30.
        return -(lineStartPx * springCap * (1f - userHeld)) / 2f
    }
}
