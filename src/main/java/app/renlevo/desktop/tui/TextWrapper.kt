package app.renlevo.desktop.tui

import app.renlevo.android.model.TextWordSplitter

/*
 * Text wrapping for the TUI lyrics pane.
 *
 * Words are wrapped as whole words: a word that fits stays intact, a word that
 * is longer than the available width is broken only as a last resort.
 */

internal fun wrapText(text: String, width: Int): List<String> {
    // A non-positive width returns the text untrimmed. Without this, the hard-split loop below
    // would never end.
    if (width <= 0) return listOf(text)
    val t = text.trim()
    if (t.isEmpty()) return listOf("")
    if (t.length <= width) return listOf(t)

    val out = ArrayList<String>()
    var cur = StringBuilder()
    // Empty pieces are dropped, so runs of spaces collapse into one.
    for (w in t.split(' ').filter { it.isNotEmpty() }) {
        when {
            cur.isEmpty() && w.length <= width -> cur.append(w)
            cur.isNotEmpty() && cur.length + 1 + w.length <= width ->
                cur.append(' ').append(w)
            else -> {
                // The word doesn't fit: lay it out part by part, starting new
                // lines as needed and hard-splitting parts wider than a line.
                var first = true
                for (part in TextWordSplitter.splitWords(w)) {
                    // Only the first part of a word gets a space before it; later parts join
                    // directly.
                    val sep = if (first && cur.isNotEmpty()) 1 else 0
                    var p = part
                    if (cur.isNotEmpty() && cur.length + sep + p.length > width) {
                        out.add(cur.toString())
                        cur = StringBuilder()
                    }
                    // With width 4, the part "abcdefghij" emits "abcd" and "efgh", and "ij" stays
                    // in cur.
                    while (p.length > width) {
                        if (cur.isNotEmpty()) {
                            out.add(cur.toString())
                            cur = StringBuilder()
                        }
                        out.add(p.take(width))
                        p = p.drop(width)
                    }
                    if (p.isNotEmpty()) {
                        if (first && cur.isNotEmpty()) cur.append(' ')
                        cur.append(p)
                    }
                    first = false
                }
            }
        }
    }
    if (cur.isNotEmpty()) out.add(cur.toString())
    // The result always holds at least one line.
    return out.ifEmpty { listOf("") }
}

/** Wrap each lyric line, keeping track of where every lyric row starts on screen. */
internal fun wrapLines(lines: List<String>, width: Int): List<WrappedLyric> {
    var row = 0
    return lines.mapIndexed { i, line ->
        val wrapped = wrapText(line, width)
        val wl = WrappedLyric(index = i, startRow = row, wrapped = wrapped)
        // Rows accumulate, so lines wrapping to 2 and 1 rows start at rows 0 and 2.
        row += wrapped.size
        wl
    }
}
