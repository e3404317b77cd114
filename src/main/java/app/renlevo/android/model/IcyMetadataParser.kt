package app.renlevo.android.model

/**
 * Parses ICY inline metadata (`StreamTitle='…';`) — the metadata a radio stream
 * interleaves into its audio for the currently-playing track.
 *
 * Handles both classic "Artist - Title" strings and Shoutcast attribute-style
 * metadata (`text="Artist - Title" Url="…" Album="…"`).
 */
object IcyMetadataParser {

    private val streamTitleRegex = Regex("StreamTitle='(.*?)';", RegexOption.DOT_MATCHES_ALL)
    private val separators = listOf(" - ", " – ", " — ")

    /**
     * Splits a stream title into artist and title, or returns null if the title
     * is blank. Without a separator the result has only a [IcyTitle.title].
     */
    fun parse(metadata: String): IcyTitle? {
        // Replacement characters and unpaired surrogates are removed before trimming, so a title
        // made only of undecodable text counts as blank and returns null.
        val raw = removeReplacementChars(metadata).trim()
        if (raw.isEmpty()) return null

        // Separators are tried in list order and the first hit wins, so "A - B – C" splits at " -
        // " even though " – " also appears.
        for (separator in separators) {
            val index = raw.indexOf(separator)
            // An index of 0 is rejected because a separator at the very start would leave an empty
            // artist.
            if (index > 0) {
                val artist = raw.substring(0, index).trim()
                val rawTitlePart = raw.substring(index + separator.length).trim()
                if (artist.isNotEmpty() && rawTitlePart.isNotEmpty()) {
                    val title = extractAttributeText(rawTitlePart)?.takeIf { it.isNotEmpty() }
                        ?: rawTitlePart
                    return IcyTitle(artist = artist, track = title)
                }
            }
        }

        val title = extractAttributeText(raw)?.takeIf { it.isNotEmpty() } ?: raw
        return IcyTitle(artist = null, track = title)
    }

    fun extractAttributeText(raw: String): String? {
        if (!raw.startsWith("text=\"")) {
            return null
        }
        val text = StringBuilder()
        // 6 is the length of the `text="` prefix; an escaped quote inside the value becomes a
        // literal quote.
        var index = 6
        var closingQuote = -1
        while (index < raw.length) {
            val ch = raw[index]
            if (ch == '\\' && index + 1 < raw.length && raw[index + 1] == '"') {
                text.append('"')
                index += 2
                continue
            }
            if (ch == '"') {
                closingQuote = index
                break
            }
            text.append(ch)
            index++
        }
        // With no closing quote the text is not treated as attribute-style, and callers fall back
        // to the raw string.
        if (closingQuote < 0) {
            return null
        }
        // Only attribute-style when another attribute follows the quoted text.
        if (!attributeRegex.containsMatchIn(raw.substring(closingQuote + 1))) {
            return null
        }
        return text.toString().trim().takeIf { it.isNotEmpty() }
    }

    private val attributeRegex = Regex("""\s[A-Za-z_][A-Za-z0-9_]*="""")

    private fun removeReplacementChars(value: String): String = buildString(value.length) {
        var index = 0
        while (index < value.length) {
            val ch = value[index]
            when {
                ch == '\uFFFD' -> index++
                Character.isHighSurrogate(ch) -> {
                    val next = value.getOrNull(index + 1)
                    if (next != null && Character.isLowSurrogate(next)) {
                        append(ch)
                        append(next)
                        index += 2
                    } else {
                        index++
                    }
                }
                Character.isLowSurrogate(ch) -> index++
                else -> {
                    append(ch)
                    index++
                }
            }
        }
    }
}
