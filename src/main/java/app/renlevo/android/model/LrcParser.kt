package app.renlevo.android.model

/** Reads the timed lines of an `.lrc` text. */
object LrcParser {
    private val timeTag = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    /**
     * One [LyricLine] per time tag, in time order, its text without the tags (word tags stripped);
     * lines without a time tag (such as `[ar:...]`) are left out.
     */
    fun parse(text: String): List<LyricLine> =
        text.split("\r\n", "\n", "\r").flatMap { raw ->
            var rest = raw.trim()
            val starts = mutableListOf<Long>()
            while (true) {
                val m = timeTag.matchAt(rest, 0) ?: break
                val fraction = m.groupValues[3]
                val ms = if (fraction.isEmpty()) 0L else fraction.padEnd(3, '0').take(3).toLong()
                starts += m.groupValues[1].toLong() * 60_000 + m.groupValues[2].toLong() * 1_000 + ms
                rest = rest.substring(m.range.last + 1)
            }
            val line = rest.replace(Regex("""<\d{1,3}:\d{1,2}(?:[.:]\d{1,3})?>"""), "").trim()
            starts.map { LyricLine(it, line) }
        }.sortedBy { it.startMs }
}
