/*
 * Averages the colors of an ARGB pixel buffer over the whole image, over a centered fitted rect,
 * or as upper and lower bands split at a fraction of that rect, and caches the results.
 * computeFitRect picks the region, and averageColor and bandsFor choose a rect and hand it to
 * averageColorOfRect. That function weights each pixel by its alpha and by how much of it the rect
 * covers. Cache keys round the aspect to tenths and the size to hundredths. BandCache's public
 * methods are synchronized on the instance, so one lock guards both maps.
 */
package app.renlevo.android.model

object ColorBandMath {

    data class Rect(val x: Double, val y: Double, val width: Double, val height: Double) {
        override fun toString(): String = "Rect(x=$x, y=$y, width=$width, height=$height)"
    }

    data class ColorBands(val upper: ColorContrast.Rgb, val lower: ColorContrast.Rgb) {
        override fun toString(): String = "Bands(upper=$upper, lower=$lower)"
    }

    /**
     * The rect that content of the given aspect occupies when fitted inside a
     * width × height box, shrunk by [scale] (never below 1) and centered in the box.
     * Returns the whole box when any of width, height or aspect is not positive.
     */
    fun computeFitRect(width: Double, height: Double, aspect: Double, scale: Double): Rect {
        if (!(width > 0.0 && height > 0.0 && aspect > 0.0)) return Rect(0.0, 0.0, width, height)

        // Aspect FIT: size the content to lie fully inside the box, then shrink it by
        // [scale] and center it.
        val divisor = maxOf(scale, 1.0)
        val boxAspect = width / height
        var fillW = width
        var fillH = height
        // For example, a 200×100 box has boxAspect 2, and content with aspect 1 gets fillW = 100
        // and fillH = 100. With scale 2 that becomes 50×50 at origin (75, 25).
        if (aspect < boxAspect) {
            fillW = height * aspect
        } else {
            fillH = width / aspect
        }
        val outW = fillW / divisor
        val outH = fillH / divisor
        val originX = (width - outW) / 2.0
        val originY = (height - outH) / 2.0
        return Rect(originX, originY, outW, outH)
    }

    fun roundToTenth(value: Double?): Double? {
        val v = value ?: return null
        if (!v.isFinite()) return null
        // Math.round gives a Long, and dividing by 10.0 turns it back into a Double. For example,
        // 1.777 → 17.77 → 18 → 1.8, while NaN and infinities were already mapped to null.
        return Math.round(v * 10) / 10.0
    }

    fun roundedRatio(width: Int, height: Int): Double? {
        if (width <= 0 || height <= 0) return null
        return roundToTenth(width.toDouble() / height)
    }

    fun buildKey(sourceId: String, aspect: Double?): String {
        val rounded = roundToTenth(aspect)
        // A null or non-finite aspect gives the bare sourceId as the key, so all such requests
        // share one entry, while aspect 1.777 gives "id|1.8".
        return if (rounded != null) "$sourceId|$rounded" else sourceId
    }

    /**
     * The size part is rounded to hundredths, so 0.556 adds "|s0.56".
     */
    fun buildKeyWithSize(sourceId: String, aspect: Double?, size: Double): String =
        "${buildKey(sourceId, aspect)}|s${Math.round(size * 100) / 100.0}"

    /** Average color of the fitted cover area of an ARGB pixel buffer, or of the whole buffer when no aspect is given. */
    fun averageColor(
        pixels: IntArray,
        srcWidth: Int,
        srcHeight: Int,
        aspect: Double?,
        scale: Double = 1.2999999523162842,
    ): ColorContrast.Rgb? {
        // The buffer must hold at least srcWidth × srcHeight pixels, which keeps the row-major
        // index y * srcWidth + x in bounds.
        if (srcWidth <= 0 || srcHeight <= 0 || pixels.size < srcWidth * srcHeight) return null
        if (aspect == null) return averageColorOfRect(pixels, srcWidth, srcHeight, Rect(0.0, 0.0, srcWidth.toDouble(), srcHeight.toDouble()))
        val fit = computeFitRect(srcWidth.toDouble(), srcHeight.toDouble(), aspect, scale)
        if (fit.width <= 0.0 || fit.height <= 0.0) return averageColorOfRect(pixels, srcWidth, srcHeight, Rect(0.0, 0.0, srcWidth.toDouble(), srcHeight.toDouble()))
        return averageColorOfRect(pixels, srcWidth, srcHeight, fit)
    }

    /** Top/bottom band colors for a cover. */
    fun bandsFor(
        pixels: IntArray,
        srcWidth: Int,
        srcHeight: Int,
        aspect: Double?,
        split: Double = 0.56,
        scale: Double = 1.2999999523162842,
    ): ColorBands? {
        if (srcWidth <= 0 || srcHeight <= 0 || pixels.size < srcWidth * srcHeight) return null
        val fullRect = Rect(0.0, 0.0, srcWidth.toDouble(), srcHeight.toDouble())
        val fit = aspect?.let {
            val rect = computeFitRect(srcWidth.toDouble(), srcHeight.toDouble(), it, scale)
            if (rect.width > 0.0 && rect.height > 0.0) rect else fullRect
        } ?: fullRect

        // A split of 1 or more leaves no lower band, so the whole fit's average is used for both
        // bands.
        if (split >= 1.0) {
            val avg = averageColorOfRect(pixels, srcWidth, srcHeight, fit) ?: return null
            return ColorBands(avg, avg)
        }

        // A split below 0.05 is raised to 0.05 so the upper band keeps some height. With fit y =
        // 25, height 50 and split 0.56, splitY is 53, so the upper band spans 28 rows and the
        // lower band 22.
        val splitY = fit.y + fit.height * maxOf(split, 0.05)
        val upper = averageColorOfRect(pixels, srcWidth, srcHeight, Rect(fit.x, fit.y, fit.width, splitY - fit.y))
        val lower = averageColorOfRect(pixels, srcWidth, srcHeight, Rect(fit.x, splitY, fit.width, fit.y + fit.height - splitY))
        if (upper == null || lower == null) return null
        return ColorBands(upper = upper, lower = lower)
    }

    private fun averageColorOfRect(pixels: IntArray, srcWidth: Int, srcHeight: Int, rect: Rect): ColorContrast.Rgb? {
        val minX = rect.x
        val maxX = rect.x + rect.width
        val minY = rect.y
        val maxY = rect.y + rect.height

        var r = 0.0
        var g = 0.0
        var b = 0.0
        var total = 0.0

        // These lines map the rect to the pixel indices it touches, clamped to the buffer. A rect
        // ending at 53.0 stops at row 52, and one ending at 53.4 includes row 53 in part.
        val y0 = kotlin.math.floor(minY).toInt().coerceAtLeast(0)
        val y1 = (kotlin.math.ceil(maxY).toInt() - 1).coerceAtMost(srcHeight - 1)
        val x0 = kotlin.math.floor(minX).toInt().coerceAtLeast(0)
        val x1 = (kotlin.math.ceil(maxX).toInt() - 1).coerceAtMost(srcWidth - 1)

        for (y in y0..y1) {
            // This is the covered share of the row. For minY 25.5, row 25 counts 26 − 25.5 = 0.5.
            val heightFraction = minOf(maxY, y.toDouble() + 1) - maxOf(minY, y.toDouble())
            if (heightFraction <= 0) continue
            for (x in x0..x1) {
                val widthFraction = minOf(maxX, x.toDouble() + 1) - maxOf(minX, x.toDouble())
                if (widthFraction <= 0) continue
                val argb = pixels[y * srcWidth + x]
                // Alpha scales the weight, so fully transparent pixels add nothing, and each
                // channel is normalized to 0..1.
                val alpha = ((argb ushr 24) and 0xFF) / 255.0
                val weight = alpha * widthFraction * heightFraction
                if (weight == 0.0) continue
                r += ((argb ushr 16) and 0xFF) / 255.0 * weight
                g += ((argb ushr 8) and 0xFF) / 255.0 * weight
                b += (argb and 0xFF) / 255.0 * weight
                total += weight
            }
        }

        // The total is zero when the rect covers no area or every covered pixel is fully
        // transparent, and then there is no average to return.
        if (total == 0.0) return null
        return ColorContrast.Rgb(r / total, g / total, b / total)
    }

    /** A small LRU-ish cache keyed by source+ratio, holding both the no-bars average color and the fit bands. */
    class BandCache(private val capacity: Int = 200) {
        /**
         * The third argument true orders the map by access. removeEldestEntry then drops the least
         * recently read or written entry once size exceeds capacity.
         */
        private val averageColorCache = object : LinkedHashMap<String, ColorContrast.Rgb>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ColorContrast.Rgb>?): Boolean =
                size > capacity
        }
        private val bandCache = object : LinkedHashMap<String, ColorBands>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ColorBands>?): Boolean =
                size > capacity
        }

        @Synchronized
        fun getCachedColor(sourceId: String, aspect: Double?): ColorContrast.Rgb? =
            averageColorCache[buildKey(sourceId, aspect)]

        @Synchronized
        fun getOrComputeColor(
            pixels: IntArray, srcWidth: Int, srcHeight: Int, sourceId: String, aspect: Double?,
        ): ColorContrast.Rgb? {
            val key = buildKey(sourceId, aspect)
            averageColorCache[key]?.let { return it }
            // The rounded aspect is passed on, so the computed color matches its key, and aspects
            // that round alike share one result. A null result is not stored and is recomputed on
            // every call.
            val made = averageColor(pixels, srcWidth, srcHeight, roundToTenth(aspect))
            if (made != null) averageColorCache[key] = made
            return made
        }

        @Synchronized
        fun getCachedBands(sourceId: String, aspect: Double?, size: Double): ColorBands? =
            bandCache[buildKeyWithSize(sourceId, aspect, size)]

        @Synchronized
        fun getOrComputeBands(
            pixels: IntArray, srcWidth: Int, srcHeight: Int, sourceId: String, aspect: Double?, size: Double,
        ): ColorBands? {
            val key = buildKeyWithSize(sourceId, aspect, size)
            bandCache[key]?.let { return it }
            // size is passed positionally as bandsFor's split fraction, while scale keeps its
            // default. A null result is not cached.
            val made = bandsFor(pixels, srcWidth, srcHeight, roundToTenth(aspect), size)
            if (made != null) bandCache[key] = made
            return made
        }
    }
}
