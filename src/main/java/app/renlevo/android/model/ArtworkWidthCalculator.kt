/*
 * Computes artwork width as screen width minus fixed insets and the scale, clamped between a floor
 * and container width minus 60.
 */
package app.renlevo.android.model

import kotlin.math.max
import kotlin.math.min

/** Artwork base-width formula. */
object ArtworkWidthCalculator {
    fun computeWidth(screenWidth: Float, containerWidth: Float, hasTrack: Boolean, artworkScale: Float): Float {
        val sideBySideInset = if (hasTrack) 400f else 372f
        val largeWindowInset = if (screenWidth >= 1000f) 60f else 0f
        val referenceInset = if (artworkScale > 0f) max(48f, 110f - artworkScale) else 110f
        val width = screenWidth - sideBySideInset - largeWindowInset - artworkScale
        // E.g. screen 1200, container 900, track, scale 1: 1200-400-60-1=739, below 840, above
        // 109, so 739.
        return max(referenceInset, min(containerWidth - 60f, width))
    }
}
