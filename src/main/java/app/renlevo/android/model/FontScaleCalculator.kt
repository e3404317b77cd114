package app.renlevo.android.model

import kotlin.math.sqrt

/**
 * Pure font-scale calculator for lyrics rows.
 */
object FontScaleCalculator {
    /**
     * Reference height that the empirical scale is normalised
     * against.
     */
    private const val REFERENCE_LYRICS_HEIGHT_DP: Float = 420f

    /**
     * Compute a font-size multiplier for a lyrics row: [computeScale]
     * multiplied by [LyricsFontSize.factor] of [size].
     */
    fun computeScaleFor(
        lyricsAreaHeight: Float,
        size: LyricsFontSize,
    ): Float {
        val base = computeScale(lyricsAreaHeight = lyricsAreaHeight)
        // For example, LARGE at 840 dp gives 1.41 × 1.30 ≈ 1.84.
        return base * size.factor
    }

    /**
     * The scale factor `sqrt(lyricsAreaHeight / 420f)` clamped to
     * `1f..2f`. Non-finite or non-positive heights resolve to 1f.
     */
    fun computeScale(
        lyricsAreaHeight: Float,
    ): Float {
        val safeHeight =
            if (lyricsAreaHeight.isFinite() && lyricsAreaHeight > 0f) {
                lyricsAreaHeight
            } else {
                // Zero, negative, NaN or infinite heights give 1f; computeScaleFor still
                // multiplies that by the size factor.
                return 1f
            }
        // For example, 840 dp gives sqrt(2) ≈ 1.41, and 1680 dp gives exactly 2.
        val empirical = sqrt(safeHeight / REFERENCE_LYRICS_HEIGHT_DP)
        // Heights below 420 dp clamp to 1, so text never shrinks below base size.
        return empirical.coerceIn(1f, 2f)
    }
}
