package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.ImageBitmap
import app.renlevo.android.model.ColorBandMath
import app.renlevo.android.model.ColorContrast

/**
 * Desktop wrapper around [ColorBandMath.BandCache]: it only bridges a Compose
 * [ImageBitmap] into the cache's `(pixels, w, h)` colour math. One process-wide
 * cache backs both the single-colour and the band lookups.
 */
internal object ImagePaletteHelper {

    /**
     * One cache keyed by album id serves every caller, so covers sharing an id share results.
     */
    private val palette = ColorBandMath.BandCache()

    /**
     * The cover's single representative color, served from the cache when present,
     * otherwise computed from the bitmap's pixels.
     * @param key cache key of the cover.
     */
    fun extractPalette(
        key: String,
        bitmap: ImageBitmap,
        size: Double?,
    ): ColorContrast.Rgb? {
        val albumId = key
        val covers = bitmap
        val ratio = size
        // A cache hit skips allocating and reading the pixel buffer.
        palette.getCachedColor(albumId, ratio)?.let { return it }
        val w = covers.width
        val h = covers.height
        val pxs = IntArray(w * h)
        // A zero-width or zero-height bitmap yields null and leaves the cache untouched.
        if (pxs.isEmpty()) return null
        // The buffer holds exactly w * h pixels, matching the dimensions passed to the cache.
        covers.readPixels(pxs)
        return palette.getOrComputeColor(pxs, w, h, albumId, ratio)
    }

    /**
     * Extract the band summary for a cover art bitmap, served from the cache when
     * present, otherwise computed from the bitmap's pixels.
     * @param key cache key of the cover.
     */
    fun extractPaletteSummary(
        key: String,
        bitmap: ImageBitmap,
        coverAspect: Double?,
        rampEnd: Double,
    ): ColorBandMath.ColorBands? {
        val albumId = key
        val covers = bitmap
        val ratio = coverAspect
        val size = rampEnd
        palette.getCachedBands(albumId, ratio, size)?.let { return it }
        val w = covers.width
        val h = covers.height
        val pxs = IntArray(w * h)
        if (pxs.isEmpty()) return null
        covers.readPixels(pxs)
        return palette.getOrComputeBands(pxs, w, h, albumId, ratio, size)
    }
}
