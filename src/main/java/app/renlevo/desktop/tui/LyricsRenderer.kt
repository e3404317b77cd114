package app.renlevo.desktop.tui

import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.LyricCueLine
import app.renlevo.android.model.LyricLine
import app.renlevo.android.model.progressFraction
import app.renlevo.android.model.slicesFor
import app.renlevo.android.model.Lyrics
import kotlin.math.ceil

/**
 * The Lyrics pane's lines: how each one is coloured against the playhead, and
 * how much of the current line has been sung when highlighting word by word.
 */
object LyricsRenderer {

    /** Where a line sits against the playhead, which is how it looks. */
    enum class LinePosition { SUNG, CURRENT, UPCOMING }

    /**
     * One flag per character of [text], `true` wherever playback at [positionMs]
     * has reached, or null when the line yields no slices.
     *
     * Each slice fills its share of characters by how far playback has come
     * through it; the characters between slices take the state of the slice
     * before them.
     */
    fun highlightMask(
        text: String,
        cueLine: LyricCueLine?,
        fallbackStartMs: Long?,
        fallbackEndMs: Long?,
        positionMs: Long,
        mode: HighlightMode,
    ): BooleanArray? {
        // No slices means no mask, and drawLine then paints the whole line in the current colour.
        val slices = slicesFor(text, cueLine, fallbackStartMs, fallbackEndMs, mode)
            ?: return null
        if (slices.isEmpty()) return null

        val mask = BooleanArray(text.length)
        var cursor = 0
        var lastFilled = false
        slices.forEachIndexed { index, slice ->
            val wordStartMs = slice.startMs
            val wordEndMs = slice.endMs
            val nextWordStartMs = slices.getOrNull(index + 1)?.startMs
            val fraction = progressFraction(wordStartMs, wordEndMs, nextWordStartMs, positionMs)
            // Slice indices are clamped to the text, and end never before start, so a bad slice
            // cannot index outside the mask.
            val start = slice.startIndex.coerceIn(0, text.length)
            val end = slice.endIndex.coerceIn(start, text.length)
            for (i in cursor until start) mask[i] = lastFilled
            // ceil lights a character as soon as a slice has begun: a fraction of 0.3 over 5
            // characters fills 2.
            val filledTo = start + ceil(fraction * (end - start)).toInt().coerceIn(0, end - start)
            for (i in start until filledTo) mask[i] = true
            // If the next slice starts before this end, the gap loop for it runs zero times.
            cursor = end
            // Only a fully sung slice lights the gap characters after it.
            lastFilled = fraction >= 1f
        }
        for (i in cursor until text.length) mask[i] = lastFilled
        return mask
    }

    /**
     * One mask per row, decided against the original line.
     *
     * Each non-space character of a row takes the flag of the next
     * non-whitespace character of [original]. A space in a row then follows
     * the character before it, or the one after it at the start of a row.
     */
    fun wordMasks(original: String, words: List<String>, mask: BooleanArray): List<BooleanArray> {
        // Shared across all rows, so rows must come in the order of original and carry its
        // non-whitespace characters in the same order.
        var cursor = 0
        fun nextReal(): Int {
            while (cursor < original.length && original[cursor].isWhitespace()) cursor++
            return cursor
        }

        return words.map { word ->
            val row = BooleanArray(word.length)
            for (i in word.indices) {
                if (word[i] == ' ') continue
                val at = nextReal()
                // Characters beyond what original holds stay unlit.
                if (at >= original.length) continue
                row[i] = mask.getOrElse(at) { false }
                cursor = at + 1
            }
            for (i in row.indices) {
                if (word[i] != ' ') continue
                // A leading space takes the character after it; a row that is a single space stays
                // unlit.
                row[i] = if (i > 0) row[i - 1] else i + 1 < row.size && row[i + 1]
            }
            row
        }
    }

    /** Where a line sits against the playhead, which is how it looks. */
    fun positionOf(index: Int, current: Int): LinePosition = when {
        // A negative current means no line has started, so every line reads as upcoming.
        current < 0 -> LinePosition.UPCOMING
        index == current -> LinePosition.CURRENT
        index < current -> LinePosition.SUNG
        else -> LinePosition.UPCOMING
    }

    /**
     * One line of the pane.
     *
     * Sung and upcoming lines are drawn in one colour each. The current line
     * is painted run by run from [mask], sung runs and unsung runs in their
     * own colours; without a mask it is drawn whole in the current colour.
     */
    fun drawLine(
        canvas: Canvas,
        x: Int,
        y: Int,
        text: String,
        position: LinePosition,
        mask: BooleanArray?,
        theme: Theme,
        bold: Boolean = true,
    ) {
        when (position) {
            LinePosition.SUNG -> canvas.putText(x, y, text, theme.dimmedColor())
            LinePosition.UPCOMING -> canvas.putText(x, y, text, theme.mutedTextColor())
            LinePosition.CURRENT -> {
                if (mask == null) {
                    canvas.putText(x, y, text, theme.highlightColor(), bold = bold)
                    return
                }
                var i = 0
                while (i < text.length) {
                    // Where the mask is shorter than the text, the rest counts as unsung.
                    val sung = mask.getOrElse(i) { false }
                    var j = i
                    while (j < text.length && mask.getOrElse(j) { false } == sung) j++
                    val run = text.substring(i, j)
                    if (sung) {
                        // Each run is placed by the column width of the text before it, not its
                        // character count.
                        canvas.putText(x + canvas.columnWidth(text.substring(0, i)), y, run, theme.highlightColor(), bold = bold)
                    } else {
                        canvas.putText(x + canvas.columnWidth(text.substring(0, i)), y, run, theme.foregroundColor())
                    }
                    i = j
                }
            }
        }
    }

    /**
     * The mask the Lyrics pane should paint [index]'s line with, or null unless
     * word-by-word highlighting is in force and the line has text and a start
     * time.
     */
    fun maskFor(lyrics: Lyrics, index: Int, position: Long, mode: HighlightMode): BooleanArray? {
        val resolved = mode.resolve(lyrics.hasWordTiming)
        if (resolved != HighlightMode.WORD_BY_WORD) return null
        val line = lyrics.lines.getOrNull(index)
        if (line == null || line.text.isBlank()) return null
        // A line without a start time gets no mask.
        val startMs = line.startMs ?: return null
        return highlightMask(
            text = line.text,
            cueLine = lyrics.cueLineAt(index),
            fallbackStartMs = startMs,
            fallbackEndMs = lyrics.lines.getOrNull(index + 1)?.startMs,
            positionMs = position,
            mode = resolved,
        )
    }

    fun label(mode: HighlightMode): String = when (mode) {
        HighlightMode.AUTO -> "Auto"
        HighlightMode.WORD_BY_WORD -> "Word by word (karaoke)"
        HighlightMode.LINE_ONLY -> "Highlight whole line"
    }

}
