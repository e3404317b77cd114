package app.renlevo.desktop.tui

/**
 * The Now Playing screen's element placement, kept as pure functions.
 *
 * Nothing here draws - it only turns a size and the set of optional rows into row positions,
 * widths and display strings.
 */
object PlayerLayout {
    /** Which optional rows exist at the current size/state. */
    data class Facts(
        val rating: Boolean,
        val listeners: Boolean,
        val status: Boolean,
    )

    /**
     * One full row plan. `*Y` fields are screen rows; `artRows`/`artColumns` describe the art
     * rectangle (`artColumns` is rounded down to an even number); `artX` is where that rectangle
     * starts.
     */
    data class Plan(
        val artRows: Int,
        val artColumns: Int,
        val artX: Int,
        val titleY: Int,
        val artistY: Int,
        val ratingY: Int?,
        val metaY: Int,
        val listenersY: Int?,
        val barY: Int,
        val controlsY: Int,
        val statusY: Int?,
    )

    private const val MIN_ART_ROWS = 6
    private const val MAX_ART_ROWS = 22

    /**
     * Sizes the art to the height left over after the rows below it, then places those rows
     * top-down under the art in a fixed order.
     */
    fun computePlan(
        width: Int,
        height: Int,
        facts: Facts,
    ): Plan {
        // Fixed rows below the art plus one per optional row.
        val belowArtRows =
            8 +
                (if (facts.rating) 1 else 0) + // rating row
                (if (facts.listeners) 1 else 0) + // listeners row
                (if (facts.status) 1 else 0) // status row
        // Art height is what is left after the rows below it, held to 6..22. For example, height
        // 30 with no optional rows gives 22. On short screens the lower bound of 6 can push the
        // lower rows past the last screen row.
        val artRows = (height - belowArtRows).coerceIn(MIN_ART_ROWS, MAX_ART_ROWS)
        // The art is at most twice as many columns as rows and two narrower than the screen,
        // rounded down to even. For example, 22 rows at width 41 gives min(44, 39) = 39, then 38.
        val artColumns = minOf(artRows * 2, (width - 2).coerceAtLeast(2)).let { it / 2 * 2 }
        val artX = ((width - artColumns) / 2).coerceAtLeast(0)
        // The 8 fixed rows are this gap, title, artist, meta, two gaps, bar and controls. When the
        // art isn't clamped, the last planned row lands on height - 1.
        var y = artRows + 1
        val titleY = y++
        val artistY = y++
        val ratingY = if (facts.rating) y++ else null
        val metaY = y++
        val listenersY = if (facts.listeners) y++ else null
        y++ // gap before the bar
        val barY = y++
        y++ // gap between bar and controls
        val controlsY = y++
        val statusY = if (facts.status) y++ else null
        return Plan(artRows, artColumns, artX, titleY, artistY, ratingY, metaY, listenersY, barY, controlsY, statusY)
    }

    /** Offset that centres [inner] within [outer], never negative. */
    fun centerOffset(
        outer: Int,
        inner: Int,
    ): Int = ((outer - inner) / 2).coerceAtLeast(0)

    /** `"current / total"`. */
    fun formatFraction(
        current: Int,
        total: Int,
    ): String = "$current / $total"

    /** Five glyphs joined by spaces; the first [litCount] (clamped to 0..5) use [litGlyph]. */
    fun buildMeter(
        litCount: Int,
        litGlyph: String,
        dimGlyph: String,
    ): String = (0 until 5).joinToString(" ") { index -> if (index < litCount.coerceIn(0, 5)) litGlyph else dimGlyph }

    /** A twelfth of the available width, at least 4. */
    fun computeSpacing(availableWidth: Int): Int = (availableWidth / 12).coerceAtLeast(4)

    fun withEndOfTrack(label: String): String = "$label End of track"

    /** [endLabel] followed by the elapsed time as `m:ss`. */
    fun formatElapsed(
        ms: Long,
        endLabel: String,
    ): String {
        // Negative times show as 0:00. For example, 125000 ms becomes "2:05".
        val seconds = (ms / 1000).coerceAtLeast(0)
        return "$endLabel %d:%02d".format(seconds / 60, seconds % 60)
    }
}
