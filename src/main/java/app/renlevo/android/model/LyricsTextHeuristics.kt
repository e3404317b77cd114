package app.renlevo.android.model

/**
 * Heuristic text checks for single lyric lines and whole lists of lyric lines.
 */
object LyricsTextHeuristics {
    private val separatorChars = "-–—_.·•~=* \t".toSet()

    /**
     * True when the line contains a run of at least four separator characters
     * (spaces and tabs excluded), e.g. `=== Instrumental ===`.
     */
    fun isDecorativeLine(line: String): Boolean {
        val t = line.trim()
        if (t.isEmpty()) return false
        var run = 0
        for (ch in t) {
            // Spaces and tabs reset the run, so `- - - -` is not decorative while `----` is.
            if (ch in separatorChars && ch != ' ' && ch != '\t') {
                run++
                if (run >= 4) return true
            } else {
                run = 0
            }
        }
        return false
    }

    /**
     * True when every non-empty line is a single instrumental marker.
     */
    fun isInstrumentalOnly(lines: List<String>): Boolean {
        val nonEmpty = lines.map { it.trim() }.filter { it.isNotEmpty() }
        return nonEmpty.isNotEmpty() && nonEmpty.all {
            val normalized =
                it
                    .lowercase()
                    .replace("au:", "")
                    .trim { ch -> !ch.isLetterOrDigit() }
            normalized == "instrumental"
        }
    }

    /**
     * True for a list of at least 12 non-empty lines that is highly repetitive
     * and in which more than half of the lines are decorative.
     */
    fun isMostlyDecorative(lines: List<String>): Boolean {
        val nonEmpty = lines.map { it.trim() }.filter { it.isNotEmpty() }
        // Fewer than 12 non-empty lines never count as mostly decorative, however they look.
        if (nonEmpty.size < 12) return false
        val distinct = nonEmpty.toSet()
        // Needs under 20% distinct lines: with 12 lines at most 2 distinct texts pass (2/12 ≈
        // 0.17), while 3 (0.25) already fail.
        if (distinct.size.toDouble() / nonEmpty.size >= 0.2) return false
        val decorative = nonEmpty.count { isDecorativeLine(it) }
        // Strictly more than half: 7 decorative lines of 12 pass, 6 do not.
        return decorative.toDouble() / nonEmpty.size > 0.5
    }
}
