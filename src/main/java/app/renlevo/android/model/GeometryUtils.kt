/*
 * Pure aspect-fit arithmetic. Dimension ratios are validated into a positive finite value or null,
 * and that ratio drives centring an image-shaped rectangle inside a box. Radii and single-value
 * lists are bounded the same defensive way.
 */
package app.renlevo.android.model

/** Pure geometry helpers for aspect-fit math. */
object GeometryUtils {

    data class Rect(val x: Double, val y: Double, val width: Double, val height: Double) {
        override fun toString(): String = "Rect(x=$x, y=$y, width=$width, height=$height)"
    }

    /**
     * Returns null instead of dividing when either value is non-finite, zero or negative.
     */
    fun safeRatio(numerator: Double, denominator: Double): Double? =
        if (!numerator.isFinite() || !denominator.isFinite() || numerator <= 0 || denominator <= 0) null
        else numerator / denominator

    fun safeRatio(numerator: Int, denominator: Int): Double? = safeRatio(numerator.toDouble(), denominator.toDouble())

    fun fitAspectRect(imageRatio: Double?, x: Double, y: Double, width: Double, height: Double): Rect {
        val source = Rect(x, y, width, height)
        // An invalid ratio or an empty box returns the box unchanged.
        if (imageRatio == null || !imageRatio.isFinite() || imageRatio <= 0 || width <= 0 || height <= 0) return source
        val sourceRatio = width / height
        // An image wider than the box keeps the full width and is centred vertically. For example,
        // ratio 2 in a 100x100 box gives height 50 at y+25. Otherwise the image keeps the full
        // height and is centred horizontally.
        return if (imageRatio > sourceRatio) {
            val renderedHeight = width / imageRatio
            Rect(x = x, y = y + (height - renderedHeight) / 2, width = width, height = renderedHeight)
        } else {
            val renderedWidth = height * imageRatio
            Rect(x = x + (width - renderedWidth) / 2, y = y, width = renderedWidth, height = height)
        }
    }

    fun clampRadius(radius: Double, width: Double, height: Double): Double {
        // The cap is half the shorter side, so 30 on a 40x100 rect becomes 20; a negative radius
        // becomes 0.
        val maxRadius = maxOf(0.0, minOf(width, height) / 2)
        return minOf(maxOf(0.0, radius), maxRadius)
    }

    fun singlePositiveValue(values: List<Double>): Double? {
        // Yields a value only when the list has exactly one finite positive element.
        val value = values.singleOrNull() ?: return null
        return if (value.isFinite() && value > 0) value else null
    }
}
