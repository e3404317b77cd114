/*
 * Turns lyric text into Lyrics values. parse prefers the synced text, which parseLrc turns into
 * one timed line per bracket-tagged row. It falls back to plain text split into untimed lines.
 */
package app.renlevo.android.model

/**
 * Parses lyrics given either as synced LRC text (`[mm:ss.xx]line` rows) or
 * as plain, untimed text.
 */
object LyricsParser {

    fun parseLrc(text: String): List<LyricLine> {
        val out = mutableListOf<LyricLine>()
        // Splitting on both CR and LF leaves empty pieces for CRLF endings; these fail the bracket
        // check and are dropped.
        for (raw in text.split('\n', '\r')) {
            val line = raw.trim()
            if (!line.startsWith("[")) continue
            val end = line.indexOf(']')
            if (end < 0) continue
            // Only the first tag of a row is read, so a row with repeated tags yields one line.
            val tag = line.substring(1, end)
            val body = line.substring(end + 1).trim()
            val parts = tag.split(":")
            if (parts.size < 2) continue
            val minutes = parts[0].toIntOrNull() ?: continue
            val secAndFrac = parts[1].split(".")
            val seconds = secAndFrac[0].toIntOrNull() ?: continue
            // The fraction is scaled by its digit count, so "01:02.5" gives 62000 + 500 = 62500 ms
            // and ".05" adds 50.
            var ms = (minutes * 60 + seconds) * 1000L
            if (secAndFrac.size > 1) {
                secAndFrac[1].toIntOrNull()?.let {
                    val d = secAndFrac[1].length
                    ms += when (d) {
                        1 -> it * 100L
                        2 -> it * 10L
                        else -> it.toLong()
                    }
                }
            }
            out.add(LyricLine(ms, body))
        }
        return out
    }

    /** Synced lyrics when the LRC text has a non-blank line, else plain
     *  lyrics when they have one; null otherwise. */
    fun parse(syncedText: String?, plainText: String?, provider: String?, language: String?): Lyrics? {
        val lrc = syncedText?.trim()
        if (!lrc.isNullOrEmpty()) {
            val synced = parseLrc(lrc)
            // LRC made only of tags with empty text falls through to the plain text.
            if (synced.any { it.text.isNotBlank() }) {
                return Lyrics(provider, language, synced = true, rawLines = synced)
            }
        }
        val plain = plainText?.trim() ?: return null
        if (plain.isEmpty()) return null
        val lines = plain.split('\n').map { LyricLine(startMs = null, text = it.trim()) }
        if (lines.all { it.text.isBlank() }) return null
        return Lyrics(provider, language, synced = false, rawLines = lines)
    }
}
