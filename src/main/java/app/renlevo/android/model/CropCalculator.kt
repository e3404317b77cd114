/*
 * Computes a centered square crop, or null when cropping is disabled, either side is non-positive,
 * or the image is already square.
 */
package app.renlevo.android.model

object CropCalculator {
    data class Crop(val x: Int, val y: Int, val side: Int)

    fun computeCrop(width: Int, height: Int, disabled: Boolean): Crop? {
        if (disabled || width <= 0 || height <= 0 || width == height) return null
        val side = minOf(width, height)
        /**
         * Example: 300x200 gives side 200 and Crop(50, 0, 200).
         */
        return Crop((width - side) / 2, (height - side) / 2, side)
    }
}
