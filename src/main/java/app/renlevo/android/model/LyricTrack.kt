package app.renlevo.android.model

/**
 * A fully-resolved lyric track.
 *
 * Built from the raw lines plus optional per-word timing supplied by the
 * server. A track with no inline timing data flows through unchanged
 * (`lines` stays the raw list).
 *
 * Lines carrying inline `<MM:SS.mmm>` word stamps are parsed here as
 * Enhanced LRC. The line list always has the inline tags stripped, and
 * when the lyrics are synced, parsed word timing fills the cue book for
 * every line the server cues do not already cover.
 */
class LyricTrack(
    rawLines: List<LyricLine>,
    synced: Boolean,
    serverCueLines: List<LyricCueLine>,
) {
    val lines: List<LyricLine>
    val cueLines: Map<Int, LyricCueLine>

    init {
        // Lines without a '<' skip parsing entirely, so plain lyrics keep the same list instance
        // and get no cues.
        if (rawLines.none { it.text.contains(INLINE_TAG) }) {
            lines = rawLines
            cueLines = emptyMap()
        } else {
            lines = rawLines.map { line ->
                // Strip every line carrying a tag marker, not just lines
                // that later produce cues.
                if (line.text.contains(INLINE_TAG)) {
                    line.copy(text = EnhancedLrcParser.stripWordTags(line.text))
                } else {
                    line
                }
            }
            // Unsynced lyrics still lose their tags but get no cues, since word times need a line
            // start.
            cueLines = if (!synced) emptyMap() else buildCueLines(rawLines, serverCueLines)
        }
    }

    /**
     * Cue book of parsed Enhanced LRC lines:
     *
     * - Indices the server already supplies cues for are skipped.
     * - Only timed lines carrying a tag marker are parsed; the line end
     *   comes from the next timed line's start.
     */
    private fun buildCueLines(
        rawLines: List<LyricLine>,
        serverCueLines: List<LyricCueLine>,
    ): Map<Int, LyricCueLine> {
        // Server cues win: any index listed here is never replaced by a client-parsed cue.
        val served = serverCueLines.map { it.index }.toHashSet()
        val result = HashMap<Int, LyricCueLine>()
        rawLines.forEachIndexed { i, line ->
            val start = line.startMs ?: return@forEachIndexed
            if (i in served || !line.text.contains(INLINE_TAG)) return@forEachIndexed
            // The tail word ends at the next line that has a start time, skipping untimed lines;
            // null when no later timed line exists.
            val end = rawLines.subList(i + 1, rawLines.size).firstOrNull { it.startMs != null }?.startMs
            EnhancedLrcParser.toCueLine(i, line.text, start, end)?.let { result[i] = it }
        }
        return result
    }

    companion object {
        private const val INLINE_TAG = '<'
    }
}
