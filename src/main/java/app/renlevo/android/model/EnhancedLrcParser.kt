package app.renlevo.android.model

/**
 * Client-side Enhanced LRC word-timing parser.
 *
 * Enhanced LRC lines carry per-word stamps inline:
 * `<02:17.12> God <02:17.85>he <02:17.95>is <02:18.22>true`.
 * Every inline `<mm:ss.mmm>` marks the start of the word that follows it,
 * and the stamp of the following tag is the end of that word. The tail of
 * the line after the last stamp ends at the next line's start.
 *
 * Emits the same [LyricCueLine]/[LyricCue] shape `/getLyricsBySongId`
 * `cueLine` uses.
 */
object EnhancedLrcParser {

    /**
     * Byte offsets into ParsedLine.bytes, end exclusive; stampIndex -1 marks text before the first
     * stamp.
     */
    class WordSpan(val stampIndex: Int, val start: Int, val end: Int)

    class ParsedLine(
        val bytes: ByteArray,
        val text: String,
        val stamps: List<Long?>,
        val words: List<WordSpan>,
    )

    /**
     * Parses a line with Enhanced LRC `<mm:ss.mmm>` tags into its tag-free
     * text, stamps and word byte spans, or null when it has no valid tag.
     */
    fun parseTimedText(text: String): ParsedLine? {
        if (text.indexOf('<') < 0) return null
        /**
         * Work on UTF-8 bytes so word offsets match the byte-based byteStart/byteEnd of server
         * cues.
         */
        val source = text.toByteArray(Charsets.UTF_8)
        val output = ArrayList<Byte>(source.size)
        val stamps = ArrayList<Long?>()
        val words = ArrayList<WordSpan>()
        var i = 0
        var pendingStart = 0
        var pendingStamp = -1

        fun isSpaceOrTab(value: Byte): Boolean = value == SPACE || value == TAB

        /**
         * Closes the word opened by the previous stamp, trimming edge blanks; an empty span (two
         * stamps back to back) emits no word.
         */
        fun addWordSpan() {
            var start = pendingStart
            var end = output.size
            while (start < end && isSpaceOrTab(output[start])) start++
            while (end > start && isSpaceOrTab(output[end - 1])) end--
            if (start < end) words += WordSpan(stampIndex = pendingStamp, start = start, end = end)
        }

        while (i < source.size) {
            val byte = source[i]
            // A malformed tag falls through and its '<' is kept as ordinary text.
            if (byte == TAG_OPEN) {
                val stamp = parseTagTime(source, i)
                if (stamp != null) {
                    addWordSpan()
                    // The stamp may be null (seconds of 60 or more); it still splits words, and
                    // toCueLine rejects the line.
                    stamps += stamp.first
                    pendingStamp = stamps.lastIndex
                    pendingStart = output.size
                    i = stamp.second
                    continue
                }
            }
            if (isSpaceOrTab(byte)) {
                // Collapse whitespace runs so word offsets index into the
                // normalized string.
                if (output.isEmpty() || isSpaceOrTab(output[output.lastIndex])) {
                    i++
                    continue
                }
            }
            output += byte
            i++
        }

        // A line without a single parsed stamp is plain text with angle
        // brackets in it.
        if (stamps.isEmpty()) return null
        /**
         * Flush the word after the last stamp.
         */
        addWordSpan()

        // Trailing whitespace is not part of the line text.
        while (output.isNotEmpty() && isSpaceOrTab(output[output.lastIndex])) {
            output.removeAt(output.lastIndex)
        }

        val bytes = output.toByteArray()
        return ParsedLine(bytes = bytes, text = String(bytes, Charsets.UTF_8), stamps = stamps, words = words)
    }

    /**
     * Strict-ish `<m{1,3}:ss[.f{1,3}]>` reader returning the stamp in ms
     * (null when the seconds are out of range) and the index after the tag,
     * or null when the tag is malformed.
     */
    private fun parseTagTime(text: ByteArray, openIndex: Int): Pair<Long?, Int>? {
        var cursor = openIndex + 1
        val (minutes, minuteDigits) = parseDigits(text, cursor, max = 3)
        if (minuteDigits !in 1..3) return null
        cursor += minuteDigits
        if (cursor >= text.size || text[cursor] != COLON) return null
        cursor++
        val (seconds, secondDigits) = parseDigits(text, cursor, max = 2)
        if (secondDigits != 2) return null
        cursor += secondDigits
        var millis = 0L
        if (cursor < text.size && text[cursor] == DOT) {
            cursor++
            val (fraction, fractionDigits) = parseDigits(text, cursor, max = 3)
            if (fractionDigits !in 1..3) return null
            cursor += fractionDigits
            // Scale the fraction to ms: ".5" gives 500, ".12" gives 120, ".123" gives 123.
            millis = when (fractionDigits) {
                1 -> fraction * 100
                2 -> fraction * 10
                else -> fraction
            }
        }
        if (cursor >= text.size || text[cursor] != TAG_CLOSE) return null
        val valid = seconds < 60
        // Example: "<02:17.12>" gives 2*60000 + 17*1000 + 120 = 137120 ms.
        return (if (valid) minutes * 60_000 + seconds * 1_000 + millis else null) to cursor + 1
    }

    private fun parseDigits(text: ByteArray, start: Int, max: Int): Pair<Long, Int> {
        var value = 0L
        var count = 0
        var cursor = start
        // Reads up to max+1 digits so callers can reject an over-long field, e.g. "<1234:00>" or
        // "<01:234>".
        while (cursor < text.size && count <= max) {
            val byte = text[cursor]
            if (byte < '0'.code.toByte() || byte > '9'.code.toByte()) break
            value = value * 10 + (byte - '0'.code.toByte())
            count++
            cursor++
        }
        return value to count
    }

    /**
     * Text with no valid stamp comes back unchanged, angle brackets included.
     */
    fun stripWordTags(text: String): String = parseTimedText(text)?.text ?: text

    /**
     * Word-level cue line for one LRC line, or null when the text carries
     * no usable inline timing. Rejections:
     *
     * - No parseable inline stamps or no words.
     * - A stamp that is invalid or decreases in the timeline.
     * - The first inline stamp is earlier than the line start.
     *
     * @param nextLineStartMs the next LRC line's start, used as the end of
     *   the tail word. Null when there is no later timed line.
     */
    fun toCueLine(index: Int, text: String, lineStartMs: Long, nextLineStartMs: Long?): LyricCueLine? {
        val line = parseTimedText(text) ?: return null
        if (line.words.isEmpty()) return null
        var previous = -1L
        val timeline = ArrayList<Long>(line.stamps.size)
        for (stamp in line.stamps) {
            val value = stamp ?: return null
            // Equal consecutive stamps are allowed; only a decrease rejects the line.
            if (timeline.isNotEmpty() && value < previous) return null
            previous = value
            timeline += value
        }
        val firstStamp = timeline.firstOrNull() ?: return null
        if (firstStamp < lineStartMs) return null

        val cues = line.words.map { word ->
            val wordStart = if (word.stampIndex < 0) lineStartMs else timeline[word.stampIndex]
            val stampAfter = word.stampIndex + 1
            val wordEnd = when {
                // A word ends at the next stamp, else at the next line's
                // start unless that is earlier than the word.
                stampAfter < timeline.size -> timeline[stampAfter]
                // If the next line starts before this word, the word gets no end time.
                nextLineStartMs != null && nextLineStartMs >= wordStart -> nextLineStartMs
                else -> null
            }
            LyricCue(
                startMs = wordStart.toInt(),
                endMs = wordEnd?.toInt(),
                byteStart = word.start,
                byteEnd = word.end - 1,
                text = String(line.bytes, word.start, word.end - word.start, Charsets.UTF_8),
            )
        }
        return LyricCueLine(
            index = index,
            startMs = lineStartMs.toInt(),
            endMs = cues.last().endMs,
            text = line.text,
            cues = cues,
        )
    }

    private const val TAG_OPEN = '<'.code.toByte()
    private const val TAG_CLOSE = '>'.code.toByte()
    private const val COLON = ':'.code.toByte()
    private const val DOT = '.'.code.toByte()
    private const val SPACE = ' '.code.toByte()
    private const val TAB = '\t'.code.toByte()
}
