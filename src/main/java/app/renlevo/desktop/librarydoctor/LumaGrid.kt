package app.renlevo.desktop.librarydoctor

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Darkness by location, for covers: decode the image, composite any transparency onto
 * white, resample it to a small grid and convert each cell to Rec. 709 luma. The grid
 * shows *where* the cover is dark, which one mean luma cannot.
 *
 * The resize resamples the source itself (area-weighted) rather than drawing through
 * AWT's rendering pipeline.
 */
internal object LumaGrid {
    /** Grid values scaled to `0...255`, row-major; null when unreadable. */
    fun gridFromBytes(bytes: ByteArray): IntArray? =
        try {
            // Sixteen cells a side gives 256 values, row by row.
            decodeImage(bytes)?.let { computeGrid(it, gridSize = 16) }
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            // A huge or hostile image that exhausts the heap is reported as unreadable instead of
            // ending the program.
            null
        }

    private fun decodeImage(bytes: ByteArray): BufferedImage? =
        ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { stream ->
            if (stream == null) return null
            // No registered reader means an unsupported format, reported as null.
            val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return null
            try {
                reader.setInput(stream)
                // Subsample so the longest side is read at about 2048 px at most.
                val largest = maxOf(reader.getWidth(0), reader.getHeight(0))
                // A 5000 px side gives ceil(5000 / 2048) = 3, so it is read at about 1667 px; 2048
                // px or less reads every pixel.
                val step = maxOf(1, ceil(largest.toDouble() / 2048).toInt())
                val param = reader.defaultReadParam
                if (step > 1) param.setSourceSubsampling(step, step, 0, 0)
                reader.read(0, param)
            } finally {
                // Released even when reading throws.
                reader.dispose()
            }
        }

    /**
     * Box resampling: each grid cell averages the source pixels it overlaps, weighted
     * by the overlap, over an RGB image whose alpha was composited onto white
     * (opaque pixels pass through exactly).
     */
    internal fun computeGrid(image: BufferedImage, gridSize: Int): IntArray {
        val width = image.width
        val height = image.height

        // Per source index: the grid cells it overlaps, with the overlap as weight.
        fun binRanges(sourceSize: Int): Array<List<Pair<Int, Double>>> {
            // Source pixels per grid cell: 40 px over 16 cells gives 2.5, and 8 px gives 0.5, so
            // one pixel then feeds two cells.
            val scale = sourceSize.toDouble() / gridSize
            return Array(sourceSize) { s ->
                val lower = s.toDouble()
                val upper = s + 1.0
                val first = floor(lower / scale).toInt().coerceIn(0, gridSize - 1)
                // With scale 2.5, pixel 2 spans [2, 3) and touches cells 0 and 1, each with
                // overlap 0.5; a pixel's weights always add up to 1.
                val last = minOf(gridSize - 1, ceil(upper / scale).toInt() - 1).coerceAtLeast(first)
                (first..last).mapNotNull { t ->
                    val targetLower = t * scale
                    val targetUpper = (t + 1) * scale
                    val overlap = minOf(upper, targetUpper) - maxOf(lower, targetLower)
                    // Edge rounding can produce a cell that only touches the pixel, which is
                    // dropped.
                    if (overlap > 0.0) t to overlap else null
                }
            }
        }
        val xRanges = binRanges(width)
        val yRanges = binRanges(height)

        val sumR = DoubleArray(gridSize * gridSize)
        val sumG = DoubleArray(gridSize * gridSize)
        val sumB = DoubleArray(gridSize * gridSize)
        // One row buffer is reused for every row.
        val row = IntArray(width)
        for (y in 0 until height) {
            image.getRGB(0, y, width, 1, row, 0, width)
            for (x in 0 until width) {
                val argb = row[x]
                val a = ((argb ushr 24) and 0xFF) / 255.0
                // Composite onto white: opaque pixels pass through unchanged.
                val r = ((argb shr 16) and 0xFF) * a + 255.0 * (1 - a)
                val g = ((argb shr 8) and 0xFF) * a + 255.0 * (1 - a)
                val b = (argb and 0xFF) * a + 255.0 * (1 - a)
                for ((ty, wy) in yRanges[y]) {
                    for ((tx, wx) in xRanges[x]) {
                        val w = wx * wy
                        val i = ty * gridSize + tx
                        sumR[i] += r * w
                        sumG[i] += g * w
                        sumB[i] += b * w
                    }
                }
            }
        }
        // A cell's weights add up to its area in source pixels (40 × 40 gives 2.5 × 2.5 = 6.25),
        // so dividing by it gives the cell's mean.
        val pixelsPerCell = (width.toDouble() / gridSize) * (height.toDouble() / gridSize)
        return IntArray(gridSize * gridSize) { i ->
            ((0.2126 * sumR[i] + 0.7152 * sumG[i] + 0.0722 * sumB[i]) / pixelsPerCell).roundToInt().coerceIn(0, 255)
        }
    }
}
