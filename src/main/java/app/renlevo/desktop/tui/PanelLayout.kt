package app.renlevo.desktop.tui

object PanelLayout {

    /** The overlay panel's bounds, ~72% of the screen clamped to fit small ones. */
    internal fun computeBox(w: Int, h: Int): IntArray {
        // The upper bound is applied last, so on narrow terminals w - 2 wins over 34: w = 100
        // gives 72, w = 40 gives 34, w = 30 gives 28.
        val boxWidth = ((w * 0.72).toInt()).coerceAtLeast(34).coerceAtMost((w - 2).coerceAtLeast(0))
        val boxHeight = ((h * 0.72).toInt()).coerceAtLeast(8).coerceAtMost((h - 2).coerceAtLeast(0))
        // {x, y, boxWidth, boxHeight}
        return intArrayOf(
            ((w - boxWidth) / 2).coerceAtLeast(0),
            ((h - boxHeight) / 2).coerceAtLeast(0),
            boxWidth,
            boxHeight,
        )
    }

    /** True when the terminal is big enough to host the panel. */
    fun fitsPanel(w: Int, h: Int): Boolean = w >= 36 && h >= 10

    /**
     * Blanks the panel area, then draws the box there with [title] and [hint],
     * returning what the canvas's box drawing returns.
     */
    fun drawBox(canvas: Canvas, title: String, hint: String?): IntArray {
        val box = computeBox(canvas.width, canvas.height)
        // Clear the box area so what lies under it doesn't show through.
        for (y in box[1] until box[1] + box[3]) {
            // Must come before drawBox, or the blanking would wipe the border and title.
            canvas.putText(box[0], y, " ".repeat(box[2]))
        }
        return canvas.drawBox(box[0], box[1], box[2], box[3], title, hint, vibrant = true)
    }
}
