package app.renlevo.android.model

import kotlin.math.max

/**
 * Start (ms) of the first lyric line when it has text and begins at least
 * [minGapMs] into the track, or `null` otherwise.
 */
fun introGapMs(lines: List<LyricLine>, minGapMs: Long = 5000L): Long? {
    val first = lines.firstOrNull() ?: return null
    val startMs = first.startMs ?: return null
    if (startMs >= minGapMs && first.text.isNotBlank()) return startMs
    return null
}

/**
 * Progress (0f..) through the silence before the first lyric line, or `null` when
 * there is no such intro gap or [positionMs] has already reached it.
 */
fun introProgress(lines: List<LyricLine>, positionMs: Long, minGapMs: Long = 5000L): Float? {
    val gapMs = introGapMs(lines, minGapMs) ?: return null
    if (positionMs >= gapMs) return null
    // max keeps a negative position at 0. E.g. a gap of 8000 and a position of 2000 give 0.25.
    return max(0f, positionMs.toFloat() / gapMs)
}

/**
 * Progress (0f..1f) through the gap between the cue-timed end of line [index] and
 * the start of the next line. Returns `null` when the gap is shorter than
 * [minGapMs] or [positionMs] is still before the line's end. Without cue timing
 * the line-based [lineProgressAt] is used.
 */
fun interludeProgress(
    lines: List<LyricLine>,
    index: Int,
    positionMs: Long,
    lyrics: Lyrics?,
    minGapMs: Long = 5000L,
): Float? {
    val current = lines.getOrNull(index)
    val currentStart = current?.startMs
    val next = lines.getOrNull(index + 1)
    val nextStart = next?.startMs
    val cueEnd =
        if (lyrics != null && current != null && next != null && currentStart != null && nextStart != null &&
            current.text.isNotBlank() && next.text.isNotBlank()
        ) {
            cueEndMs(lyrics, index, lines, currentStart, nextStart)
        } else {
            null
        }
    if (cueEnd != null) {
        // cueEnd is only computed when nextStart is non-null.
        val gapMs = nextStart!! - cueEnd
        if (gapMs < minGapMs) return null
        val elapsedMs = positionMs - cueEnd
        // No interlude progress while the line is still being sung.
        if (elapsedMs < 0L) return null
        return (elapsedMs.toFloat() / gapMs).coerceIn(0f, 1f)
    }
    // Used whenever there is no cue end, including blank current or next lines.
    return lineProgressAt(lines, index, positionMs, minGapMs)
}

/**
 * End (ms) of line [index] taken from the cue lines of [lyrics]: the latest end of
 * its cue lines and cues, unless that equals [nextStartMs]. Otherwise the later of
 * the last cue start and [startMs] plus the line's estimated duration. `null` when
 * the lyrics are not synced, do not line up with [lines], or carry no cues for the
 * line.
 */
private fun cueEndMs(
    lyrics: Lyrics,
    index: Int,
    lines: List<LyricLine>,
    startMs: Long,
    nextStartMs: Long,
): Long? {
    // Cue lines are matched by index, which only holds when lines and rawLines correspond one to
    // one.
    if (!lyrics.synced || lines.size != lyrics.rawLines.size) return null
    val lineCues = lyrics.cueLines.filter { it.index == index }
    if (lineCues.isEmpty()) return null
    val cues = lineCues.flatMap { it.cues }
    val latestEnd = (lineCues.mapNotNull { it.endMs } + cues.mapNotNull { it.endMs }).maxOrNull()?.toLong()
    // An end equal to the next line's start leaves no gap, so the end is estimated instead.
    if (latestEnd != null && latestEnd != nextStartMs) return latestEnd
    val lastCueStart = cues.maxOfOrNull { it.startMs } ?: return null
    // E.g. start 10000, an estimate of 3000 and a last cue at 12500 give 13000.
    return max(startMs + estimateDurationMs(lines[index].text), lastCueStart.toLong())
}
