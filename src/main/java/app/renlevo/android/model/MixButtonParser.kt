/*
 * Reads mix button settings from playlist comments and falls back to a glyph chosen from the
 * comment's kind and detail. Also finds the control playlist's name prefix and trims a prefix from
 * fallback titles.
 */
package app.renlevo.android.model

object MixButtonParser {
    /** Reads the first `nbui1:btn:<glyph>:<hex tint>[:label]` line of a playlist comment. */
    fun parseSpec(comment: String?): MixButtonSpec? {
        // Lines are checked lazily in order, and a malformed line is skipped, so the first valid
        // line wins.
        if (comment.isNullOrBlank()) return null
        return comment.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("nbui1:btn:") }
            .mapNotNull(::parseLine)
            .firstOrNull()
    }

    private fun parseLine(line: String): MixButtonSpec? {
        // The limit of 3 lets the label keep colons. For example, "heart:ff0066:My: Mix" splits
        // into "heart", "ff0066" and "My: Mix".
        val parts = line.removePrefix("nbui1:btn:").split(':', limit = 3)
        if (parts.size < 2) return null
        // The tint must be exactly six hex digits with no '#', and it is stored in uppercase.
        val tint = parts[1].trim()
        if (!tint.isHexTint()) return null
        val glyph = MixStyle.fromKeyword(parts[0])
        return MixButtonSpec(glyph, tint.uppercase(), parts.getOrNull(2)?.trim().orEmpty())
    }

    /**
     * An unknown time-of-day detail falls to MOON, and an unknown kind falls to WAVEFORM. Both are
     * matched case-insensitively.
     */
    fun glyphFor(text: CommentText): MixStyle = when (text.kind().lowercase()) {
        "dailymix" -> MixStyle.SHUFFLE
        "wrapped" -> MixStyle.GIFT
        "essentials" -> MixStyle.STAR
        "newmusic" -> MixStyle.SPARKLES
        "decade" -> MixStyle.CLOCK
        "rediscover" -> MixStyle.CLOCK
        "onrepeat" -> MixStyle.REPEAT
        "timeofday" -> when (text.detail().lowercase()) {
            "evening" -> MixStyle.SUNSET
            "morning" -> MixStyle.SUNRISE
            "afternoon" -> MixStyle.SUN
            else -> MixStyle.MOON
        }
        "artistradio", "genreradio" -> MixStyle.RADIO
        "discovery" -> MixStyle.COMPASS
        "loved" -> MixStyle.HEART
        else -> MixStyle.WAVEFORM
    }

    /**
     * The default uses the glyph's own tint and an empty label.
     */
    fun specOrDefault(comment: String?, text: CommentText): MixButtonSpec =
        parseSpec(comment) ?: glyphFor(text).let { glyph ->
            MixButtonSpec(glyph, glyph.defaultTint, "")
        }

    /**
     * Only the first playlist that passes the control check is considered. If its name lacks the
     * suffix, the result is "", even when a later playlist would match.
     */
    fun controlPlaylistName(playlists: List<Playlist>): String =
        playlists.firstOrNull { CommentRules.isControlCommand(it.comment) }
            ?.takeIf { it.name.endsWith(CONTROL_SUFFIX) }
            ?.name?.dropLast(CONTROL_SUFFIX.length).orEmpty()

    /** Returns [value] unless blank; otherwise [fallback] without [prefix], or [fallback] if nothing remains. */
    fun trimPrefix(value: String, fallback: String, prefix: String): String {
        // Example: value "", fallback "Daily Mix 1", prefix "Daily" gives "Mix 1". A fallback
        // equal to the prefix is returned whole.
        if (value.isNotBlank()) return value
        if (prefix.isEmpty()) return fallback
        if (!fallback.startsWith(prefix)) return fallback
        return fallback.removePrefix(prefix).trim().ifEmpty { fallback }
    }

    private fun String.isHexTint(): Boolean =
        length == 6 && all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    private const val CONTROL_SUFFIX = "RenleVo control"
}
