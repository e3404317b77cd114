package app.renlevo.desktop.tui

import com.googlecode.lanterna.TextColor
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches album art and renders it as a grid of character cells. In true-color
 * and 256-color modes each cell is an upper half block carrying two cover
 * pixels: its top color is the upper pixel and its bottom color the lower one.
 * In other color modes, or when only ASCII is allowed, the grid falls back to
 * a brightness ramp of ASCII glyphs.
 *
 * Fetches run on [scope] on the IO dispatcher: [requestArt] returns the grid
 * once it is cached and schedules a fetch otherwise.
 */
class ArtworkCache(
    private val okHttp: OkHttpClient,
    private val urlFor: (String, Int) -> String?,
    private val scope: CoroutineScope,
) {
    class ArtGrid(val rows: List<List<Cell>>) {
        val rowCount: Int get() = rows.size
        /**
         * An empty grid has 0 columns. render gives every row the same length, so the first row
         * stands for all.
         */
        val columnCount: Int get() = rows.firstOrNull()?.size ?: 0
    }

    /** One rendered cell: [top] is the upper half block's color, [bottom] the lower's. */
    data class Cell(
        val glyph: Char,
        val top: TextColor,
        val bottom: TextColor?,
    )

    private val cache = ConcurrentHashMap<String, ArtGrid>()
    private val pending: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val failed: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * The rendered grid for [coverId] at this cell size if it is already
     * cached; otherwise schedules a fetch, unless one is pending or has
     * failed before, and returns null.
     */
    fun requestArt(coverId: String?, width: Int, height: Int, theme: Theme): ArtGrid? {
        if (coverId == null || width <= 0 || height <= 0) return null
        /**
         * The grid depends on size, color mode and ASCII-only, so all four are in the key.
         * Example: "c1@40x20@TRUE_COLOR".
         */
        val key = "$coverId@${width}x$height@${theme.colorDepth}${if (theme.isAsciiOnly()) "a" else ""}"
        cache[key]?.let { return it }
        /**
         * pending.add returns false when a fetch is already running, so one key never has two
         * fetches. Keys in failed are never removed, so a failed cover is not fetched again while
         * this cache lives.
         */
        if (key in failed || !pending.add(key)) return null
        scope.launch(Dispatchers.IO) {
            runCatching { fetchArt(coverId, width, height, theme) }
                .onSuccess { art -> if (art != null) cache[key] = art else failed.add(key) }
                .onFailure { failed.add(key) }
            // Removed only after cache or failed is written, so a caller in between never finds
            // the key absent from all three and starts a second fetch.
            pending.remove(key)
        }
        return null
    }

    private fun fetchArt(id: String, width: Int, height: Int, theme: Theme): ArtGrid? {
        // Each cell holds two pixel rows, hence height * 2. The request asks for twice the larger
        // side, at least 96. Example: 60x20 asks for 120; 40x20 gives 80, raised to 96.
        val targetPx = (maxOf(width, height * 2) * 2).coerceAtLeast(96)
        val url = urlFor(id, targetPx) ?: return null
        val request = Request.Builder().url(url).build()
        httpResponse@ run {}
        okHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            // ImageIO.read returns null for a format it cannot read. That ends as null, so the key
            // is marked failed.
            val image = response.body?.bytes()?.let { bytes ->
                ImageIO.read(ByteArrayInputStream(bytes))
            } ?: return null
            return renderArt(image, width, height, theme)
        }
    }

    private fun renderArt(image: BufferedImage, width: Int, height: Int, theme: Theme): ArtGrid {
        return ArtRenderer.render(image, width, height, theme)
    }

    companion object ArtRenderer {
        /**
         * Renders [image] into a [columns]x[rows] grid of half blocks or of
         * ASCII glyphs (see the class docs).
         */
        fun render(image: BufferedImage, columns: Int, rows: Int, theme: Theme): ArtGrid {
            // Half blocks need a separate color per half, so only true-color and 256-color modes
            // without ASCII-only get two pixels per cell.
            val doublePixels = (theme.colorDepth == Theme.ColorMode.TRUE_COLOR ||
                theme.colorDepth == Theme.ColorMode.INDEXED_256) && !theme.isAsciiOnly()
            val doubleRows = if (doublePixels) rows * 2 else rows
            // TYPE_INT_RGB has no alpha, so transparent parts come out over the buffer's starting
            // black.
            val scaled = BufferedImage(columns, doubleRows, BufferedImage.TYPE_INT_RGB)
            val g2 = scaled.createGraphics()
            g2.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR,
            )
            g2.drawImage(image, 0, 0, columns, doubleRows, null)
            g2.dispose()

            val data = ArrayList<List<Cell>>(rows)
            for (row in 0 until rows) {
                val line = ArrayList<Cell>(columns)
                for (col in 0 until columns) {
                    if (doublePixels) {
                        val top = scaled.getRGB(col, row * 2).toTextColor(theme)
                        val bottom = scaled.getRGB(col, row * 2 + 1).toTextColor(theme)
                        line += Cell('▀', top, bottom)
                    } else {
                        val rgb = scaled.getRGB(col, row)
                        // Rec. 601 luma weights. Pure red (255, 0, 0) gives 255 * 299 / 1000 = 76.
                        val brightness = (((rgb shr 16 and 0xFF) * 299 +
                            (rgb shr 8 and 0xFF) * 587 +
                            (rgb and 0xFF) * 114) / 1000).coerceIn(0, 255)
                        val ramp = "\$@B%8&WM#*oahkbdpqwmZO0QLCJUYXzcvunxrjft/\\|()1{}[]?-_+~<>i!lI;:,\"^`'. "
                        // The ramp has 70 glyphs. Brightness 255 maps to index 0, '$'; brightness
                        // 0 maps to 69, the space; brightness 128 maps to 127 * 69 / 255 = 34,
                        // 'n'.
                        val index = ((255 - brightness) * (ramp.length - 1)) / 255
                        // ASCII cells have no lower half, so bottom is null and the glyph uses the
                        // terminal's default color.
                        line += Cell(ramp[index], TextColor.ANSI.DEFAULT, null)
                    }
                }
                data += line
            }
            return ArtGrid(data)
        }

        private fun Int.toTextColor(theme: Theme): TextColor {
            val r = this shr 16 and 0xFF
            val g = this shr 8 and 0xFF
            val b = this and 0xFF
            return when (theme.colorDepth) {
                Theme.ColorMode.TRUE_COLOR -> TextColor.RGB(r, g, b)
                else -> TextColor.Indexed.fromRGB(r, g, b)
            }
        }
    }
}
