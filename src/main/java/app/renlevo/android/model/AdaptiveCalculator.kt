package app.renlevo.android.model

/**
 * Pure helpers for adaptive geometry: picks caption fonts and scales ranges and values
 * when adaptive mode is on. No mutable state.
 */
object AdaptiveCalculator {

    /** Selects the caption font spec for the given layout mode. */
    fun pickSpec(spec: GridCaptionFonts = GridCaptionFonts.defaultSpec(), isCompact: Boolean): GridCaptionFonts =
        if (isCompact) GridCaptionFonts.compactSpec() else spec

    /**
     * Adaptive threshold range (`scale = 1.3f`).
     *  minimum = minimum * scale
     *  maximum = maximum?.let { max(maximum * scale, minimum) } (null stays null)
     * isAdaptive false returns the base range unchanged.
     */
    data class Adaptive(val minimum: Float, val maximum: Float?)

    /** Builds the adaptive range, scaling both bounds by 1.3. */
    fun adaptiveRange(minimum: Float, maximum: Float?, isAdaptive: Boolean): Adaptive {
        /**
         * When not adaptive, both bounds pass through unchanged, and maximum is not checked
         * against minimum.
         */
        if (!isAdaptive) return Adaptive(minimum, maximum)
        val scale = 1.3f
        val scaledMin = minimum * scale
        /**
         * The scaled maximum is never below the scaled minimum. For example, minimum 10 and
         * maximum 5 give 13 and max(6.5, 13) = 13. A null maximum stays null.
         */
        val scaledMax = maximum?.let { maxOf(it * scale, scaledMin) }
        return Adaptive(scaledMin, scaledMax)
    }

    /** Returns [value], or null when adaptive. */
    fun pickFloat(value: Float, isAdaptive: Boolean): Float? = if (isAdaptive) null else value

    /** Doubles an integral base value in adaptive mode. */
    fun scaleInt(value: Int, isAdaptive: Boolean): Int = if (isAdaptive) value * 2 else value

    /** In adaptive mode the doubled [value], otherwise [fallback]. */
    fun pickInt(value: Int, fallback: Int, isAdaptive: Boolean): Int =
        if (isAdaptive) scaleInt(value, true) else fallback
}
