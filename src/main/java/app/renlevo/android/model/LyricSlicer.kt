package app.renlevo.android.model

/**
 * Helpers that turn a lyric line into timed [LyricSlice]s:
 * - [toSlices] converts a [LyricCueLine]'s byte offsets into [LyricSlice]s over the
 *   line's text, or returns null when any cue is inconsistent with the text.
 * - [splitEvenly] splits a line's text into words that share the line's time evenly.
 * - [slicesFor] prefers cue-backed slices and falls back to evenly timed text slices
 *   only in [HighlightMode.WORD_BY_WORD].
 */

fun LyricCueLine.toSlices(): List<LyricSlice>? {
    // No cues gives null rather than an empty list, so slicesFor falls back to split text.
    if (cues.isEmpty()) return null
    val bytes = text.toByteArray(Charsets.UTF_8)
    val out = ArrayList<LyricSlice>(cues.size)
    for (cue in cues) {
        // The cue's bytes must form a non-empty range inside the line's bytes.
        if (cue.byteStart < 0) return null
        // byteEnd is inclusive, so it must index an existing byte; byteEnd == byteStart is a
        // one-byte cue.
        if (cue.byteEnd < cue.byteStart || cue.byteEnd >= bytes.size) return null
        val start = bytes.byteOffsetToCharIndex(text, cue.byteStart) ?: return null
        // Convert the inclusive byteEnd to an exclusive offset. E.g. "é" at bytes 0..1 needs
        // offset 2, which maps to char index 1.
        val end = bytes.byteOffsetToCharIndex(text, cue.byteEnd + 1) ?: return null
        if (start >= end) return null
        // The char range covered by the cue bytes must match the cue's text exactly;
        // otherwise the offsets are inconsistent with the text.
        if (text.substring(start, end) != cue.text) return null
        out.add(LyricSlice(start, end, cue.startMs, cue.endMs, cue.text))
    }
    return out
}

/**
 * Returns the char index in [text] whose UTF-8 encoding has exactly [byteOffset]
 * bytes preceding it, or null when [byteOffset] does not fall on a valid UTF-8
 * character boundary (e.g. it points inside a multi-byte sequence, past the end, or
 * past what a consistent decode covers). A null result makes [toSlices] bail
 * rather than build a slice from mismatched offsets.
 */
private fun ByteArray.byteOffsetToCharIndex(text: String, byteOffset: Int): Int? {
    if (byteOffset == 0) return 0
    if (byteOffset > size) return null
    // A non-terminal byteOffset landing on a UTF-8 continuation byte (10xxxxxx) sits
    // inside a multi-byte sequence and so is not a character boundary.
    if (byteOffset < size && (this[byteOffset].toInt() and 0xC0) == 0x80) return null
    // Decode the prefix to a char index, then verify round-tripping that prefix
    // reproduces exactly the offset's bytes. A mismatch means the offset did not
    // align to a character boundary (e.g. split a multi-byte sequence), so bail.
    val prefix = String(this, 0, byteOffset, Charsets.UTF_8)
    if (!prefix.toByteArray(Charsets.UTF_8).contentEquals(copyOfRange(0, byteOffset))) return null
    if (prefix.length > text.length) return null
    return prefix.length
}

fun splitEvenly(
    text: String,
    startMs: Int?,
    endMs: Int?,
): List<LyricSlice>? {
    if (startMs == null || endMs == null) return null
    val durationMs = endMs - startMs
    if (durationMs <= 0) return null

    val words = mutableListOf<IntRange>()
    var cursor = 0
    // Offsets are tracked by summing word lengths from the first non-whitespace char, so each
    // range indexes text directly.
    while (cursor < text.length && text[cursor].isWhitespace()) cursor++
    for (word in TextWordSplitter.splitWords(text)) {
        val core = word.trimEnd() // drop trailing whitespace for the highlight range
        if (core.isNotEmpty()) {
            words.add(cursor until (cursor + core.length))
        }
        // Advance by the full word, including the trailing whitespace dropped from the highlight.
        cursor += word.length
    }
    if (words.isEmpty()) return null

    val slices = ArrayList<LyricSlice>(words.size)
    var consumed = 0
    for ((index, range) in words.withIndex()) {
        // The last word takes whatever remains after integer division.
        val isLast = index == words.lastIndex
        // E.g. 1000 ms over 3 words gives 333, 333, 334, so the slices end exactly at endMs.
        val wordDuration = if (isLast) durationMs - consumed else durationMs / words.size
        val wordStart = startMs + consumed
        val wordEnd = startMs + consumed + wordDuration
        slices.add(
            LyricSlice(
                startIndex = range.first,
                endIndex = range.last + 1,
                startMs = wordStart,
                endMs = wordEnd,
                text = text.substring(range.first, range.last + 1),
            ),
        )
        consumed += wordDuration
    }
    return slices
}

fun slicesFor(
    text: String,
    line: LyricCueLine?,
    nextStartMs: Long?,
    lineDurationMs: Long?,
    highlightMode: HighlightMode,
): List<LyricSlice>? {
    // Try cue-backed slices first.
    if (line != null) {
        val cueSlices = line.toSlices()
        if (cueSlices != null) return cueSlices
    }

    // Fall back to evenly-split slices only in WORD_BY_WORD mode.
    if (highlightMode != HighlightMode.WORD_BY_WORD) return null

    val startMs = line?.startMs ?: nextStartMs?.toInt() ?: return null
    // Without a line end or lineDurationMs, the end defaults to 4000 ms after startMs.
    val endMs = line?.endMs ?: (lineDurationMs?.toInt() ?: (startMs + 4000))
    return splitEvenly(text, startMs, endMs)
}

/**
 * Returns a 0..1 fraction of [positionMs] within the interval that starts at
 * [startMs] and ends at [endMs] or, when that is null, at [nextStartMs]. An empty
 * or inverted interval yields 1 once [startMs] is reached; without any end the
 * fraction is 1 once [positionMs] is past [startMs].
 */
fun progressFraction(
    startMs: Int,
    endMs: Int?,
    nextStartMs: Int?,
    positionMs: Long,
): Float {
    val intervalEnd = endMs ?: nextStartMs
    // An empty or inverted interval acts as a step at startMs instead of dividing by zero or a
    // negative span.
    if (intervalEnd != null && intervalEnd - startMs <= 0) return if (positionMs >= startMs) 1f else 0f
    if (positionMs <= startMs) return 0f
    if (intervalEnd == null) return 1f
    val span = intervalEnd - startMs
    val elapsed = positionMs - startMs
    // E.g. start 1000, end 3000, position 1500 gives 500 / 2000 = 0.25.
    return (elapsed.toFloat() / span).coerceIn(0f, 1f)
}
