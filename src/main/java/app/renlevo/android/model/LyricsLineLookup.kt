package app.renlevo.android.model

/**
 * Line lookup by text for [Lyrics] payloads.
 */
object LyricsLineLookup {

    /**
     * Substring-match (case-insensitive) a [LyricLine.text] inside [lyrics]. Returns
     * the trimmed first match against [Lyrics.rawLines]; null when
     * [lyrics] is null, its raw lines are null, the query is empty, nothing
     * matches, or the matched text is blank.
     */
    fun findLineText(lyrics: Lyrics?, text: String): String? {
        // An empty query would match every line, because contains("") is always true.
        if (text.isEmpty()) return null
        return lyrics?.rawLines
            ?.firstOrNull { it.text.contains(text, ignoreCase = true) }
            ?.text?.trim()?.takeIf { it.isNotEmpty() }
    }
}
