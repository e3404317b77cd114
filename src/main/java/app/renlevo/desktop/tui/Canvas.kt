package app.renlevo.desktop.tui

import com.googlecode.lanterna.SGR
import com.googlecode.lanterna.TerminalTextUtils
import com.googlecode.lanterna.TextColor
import com.googlecode.lanterna.graphics.TextGraphics

/**
 * TUI primitives drawn straight to a [TextGraphics]: boxes, text lines, filled rows and rects,
 * and progress bars. All geometry is explicit top-left cell coordinates, clipped to
 * [width]x[height].
 */
class Canvas(
    private val graphics: TextGraphics,
    val width: Int,
    val height: Int,
    val theme: Theme,
) {
    fun fillBackground() {
        graphics.setBackgroundColor(theme.backgroundColor())
        graphics.setForegroundColor(theme.foregroundColor())
        graphics.fill(' ')
    }

    /**
     * Write [text] at ([x], [y]), truncated with the theme's ellipsis so it ends before the
     * right edge. Rows outside the canvas are skipped. [italic] is accepted but not applied.
     */
    @Suppress("LongParameterList")
    fun putText(
        x: Int,
        y: Int,
        text: String,
        fg: TextColor = theme.foregroundColor(),
        bg: TextColor = theme.backgroundColor(),
        bold: Boolean = false,
        italic: Boolean = false,
        reverse: Boolean = false,
    ) {
        if (y < 0 || y >= height || x >= width) return
        val available = width - x
        if (available <= 0) return
        // Truncation works in terminal columns, not chars, and replaces control characters with
        // spaces first.
        val writeText = truncate(text, available)
        if (writeText.isEmpty()) return
        graphics.setForegroundColor(fg)
        graphics.setBackgroundColor(bg)
        // Modifiers are cleared before and after, so bold or reverse from one write never carries
        // into another.
        graphics.clearModifiers()
        if (bold) graphics.enableModifiers(SGR.BOLD)
        if (reverse) graphics.enableModifiers(SGR.REVERSE)
        graphics.putString(x, y, writeText)
        graphics.clearModifiers()
    }

    /** End-align [text] at column [rightEdge]; nothing is drawn when it doesn't fit. */
    fun putTextRight(
        y: Int,
        text: String,
        rightEdge: Int = width,
        fg: TextColor = theme.foregroundColor(),
        bg: TextColor = theme.backgroundColor(),
        bold: Boolean = false,
        reverse: Boolean = false,
    ) {
        // Text wider than rightEdge is cut with the ellipsis so that it fits, not dropped. For
        // example, rightEdge 20 with "abc" starts at column 17.
        val clean = truncate(text, rightEdge)
        val startX = rightEdge - columnWidth(clean)
        if (startX < 0) return
        putText(startX, y, clean, fg, bg, bold, reverse = reverse)
    }

    /** Fill an entire row with [color]. */
    fun fillRow(
        y: Int,
        color: TextColor,
        reverse: Boolean = false,
    ) {
        if (y !in 0 until height) return
        graphics.setBackgroundColor(color)
        graphics.setForegroundColor(theme.foregroundColor())
        graphics.clearModifiers()
        if (reverse) graphics.enableModifiers(SGR.REVERSE)
        graphics.putString(0, y, " ".repeat(width))
        graphics.clearModifiers()
    }

    /** Fill a [w]x[h] rect at ([x], [y]) with [color]. */
    @Suppress("LongParameterList")
    fun fillRect(
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        color: TextColor,
        reverse: Boolean = false,
    ) {
        if (w <= 0 || h <= 0) return
        graphics.setBackgroundColor(color)
        graphics.setForegroundColor(theme.foregroundColor())
        graphics.clearModifiers()
        if (reverse) graphics.enableModifiers(SGR.REVERSE)
        for (row in y until y + h) {
            if (row !in 0 until height) continue
            // Only the columns inside 0..width are written, so a rect hanging off either side is
            // clipped.
            val from = x.coerceAtLeast(0)
            val to = (x + w).coerceAtMost(width)
            if (to > from) graphics.putString(from, row, " ".repeat(to - from))
        }
        graphics.clearModifiers()
    }

    /** Horizontal progress bar: filled part in the theme gradient, remainder as empty glyphs. */
    fun drawProgressBar(
        x: Int,
        y: Int,
        w: Int,
        fraction: Float,
    ) {
        if (w <= 0 || y !in 0 until height) return
        // The filled count rounds down. For example, width 10 at 0.55 fills 5 cells.
        val filled = (w * fraction.coerceIn(0f, 1f)).toInt()
        graphics.setBackgroundColor(theme.backgroundColor())
        graphics.clearModifiers()
        for (i in 0 until w) {
            val cx = x + i
            if (cx >= width) break
            if (i < filled) {
                // Each cell's gradient position is its place in the whole bar (i / w), so a cell
                // keeps the same color as progress grows.
                graphics.setForegroundColor(theme.interpolateColor(i.toFloat() / w.coerceAtLeast(1)))
                graphics.putString(cx, y, theme.fullBlockChar().toString())
            } else {
                graphics.setForegroundColor(theme.foregroundColor())
                graphics.putString(cx, y, theme.shadeBlockChar().toString())
            }
        }
        graphics.clearModifiers()
    }

    /**
     * Draw a titled box border at ([x], [y]) sized [w]x[h]. [title] is a plain heading; [footer]
     * is right-aligned dim chrome on the same top border. When [vibrant] is true the border and
     * title use the highlight color, and unless the theme disables it the top border runs through
     * the gradient. Returns the inset content rect `intArrayOf(innerX, innerY, innerWidth,
     * innerHeight)`, or the given rect when it is too small for a border.
     */
    @Suppress("LongParameterList")
    fun drawBox(
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        title: String? = null,
        footer: String? = null,
        vibrant: Boolean = false,
    ): IntArray {
        // When there is no room for corners plus a title, nothing is drawn and the rect comes back
        // unchanged, with negative sizes clamped to 0.
        if (w < 4 || h < 2) return intArrayOf(x, y, w.coerceAtLeast(0), h.coerceAtLeast(0))
        val g = theme.boxStyle(vibrant)
        val borderFg = if (vibrant) theme.highlightColor() else theme.dimmedColor()
        val inner = w - 2
        // The title gets at most inner - 6 columns plus a padding space on each side. The footer
        // takes what remains, less 4.
        val titlePart = if (title != null) " ${truncate(title, (inner - 6).coerceAtLeast(0))} " else ""
        val footerPart = if (footer != null) " ${truncate(footer, (inner - columnWidth(titlePart) - 4).coerceAtLeast(0))} " else ""
        // For example, w 30 gives inner 28. " Queue " is 7 and " 3 " is 3, which leaves 18 bar
        // cells, so the corners and pieces total exactly 30.
        val midWidth = (inner - columnWidth(titlePart) - columnWidth(footerPart)).coerceAtLeast(0)
        val bar = g.horizontal.toString()
        putText(x, y, g.topLeft.toString(), borderFg)
        if (titlePart.isNotEmpty()) {
            val titleFg = if (vibrant) theme.highlightColor() else theme.foregroundColor()
            putText(x + 1, y, titlePart, titleFg, bold = true)
        }
        val midStart = x + 1 + columnWidth(titlePart)
        if (vibrant && !theme.isMonochrome) {
            for (k in 0 until midWidth) {
                putText(midStart + k, y, bar, theme.interpolateColor(k.toFloat() / midWidth.coerceAtLeast(1)))
            }
        } else {
            putText(midStart, y, bar.repeat(midWidth), borderFg)
        }
        if (footerPart.isNotEmpty()) {
            val footerFg = theme.mutedTextColor()
            putText(midStart + midWidth, y, footerPart, footerFg)
        }
        putText(x + w - 1, y, g.topRight.toString(), borderFg)
        for (row in 1 until h - 1) {
            putText(x, y + row, g.vertical.toString(), borderFg)
            putText(x + w - 1, y + row, g.vertical.toString(), borderFg)
        }
        val bottom = y + h - 1
        putText(x, bottom, g.bottomLeft.toString(), borderFg)
        putText(x + 1, bottom, bar.repeat(inner), borderFg)
        putText(x + w - 1, bottom, g.bottomRight.toString(), borderFg)
        return intArrayOf(x + 1, y + 1, inner, h - 2)
    }

    /** Replaces control characters (below space, and DEL) with spaces. */
    private fun sanitize(text: String): String {
        // A string with nothing to replace is returned as is, without copying.
        if (text.all { it >= ' ' && it != '\u007f' }) return text
        return buildString(text.length) {
            for (ch in text) append(if (ch >= ' ' && ch != '\u007f') ch else ' ')
        }
    }

    /** Display width of [text] in terminal columns, after control characters become spaces. */
    fun columnWidth(text: String): Int = TerminalTextUtils.getColumnWidth(sanitize(text))

    /** Truncate to [maxWidth] columns with the theme's ellipsis when too long. */
    fun truncate(
        text: String,
        maxWidth: Int,
    ): String {
        if (maxWidth <= 0) return ""
        val clean = sanitize(text)
        if (columnWidth(clean) <= maxWidth) return clean
        val ellipsis = theme.truncationIcon()
        val ellipsisWidth = TerminalTextUtils.getColumnWidth(ellipsis)
        // An ellipsis wider than the space is cut by chars to maxWidth.
        if (maxWidth <= ellipsisWidth) return ellipsis.take(maxWidth)
        val budget = maxWidth - ellipsisWidth
        val out = StringBuilder()
        var used = 0
        for (ch in clean) {
            val w = TerminalTextUtils.getColumnWidth(ch.toString())
            if (used + w > budget) break
            out.append(ch)
            used += w
        }
        // The budget excludes the ellipsis width, so the result never exceeds maxWidth columns.
        return "$out$ellipsis"
    }
}
