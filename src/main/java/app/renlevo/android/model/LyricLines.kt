package app.renlevo.android.model

/** The start of the first timed line, or null when no line has a time (plain lyrics). */
fun firstLineStart(lines: List<LyricLine>): Long? = lines.firstNotNullOfOrNull { it.startMs }
