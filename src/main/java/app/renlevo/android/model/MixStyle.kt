package app.renlevo.android.model

/**
 * Client-owned visual identity for a playlist. A fixed enum keeps the
 * catalogue type-safe and exhaustive; each case has a `wire` name and a
 * default tint hex. A smart-mix keyword maps to one of these cases via
 * [fromKeyword].
 */
enum class MixStyle(val wire: String, val defaultTint: String) {
    // Daypart moods.
    SUNRISE("sunrise", defaultTint = "F2A65A"),
    SUN("sun", defaultTint = "E8A317"),
    SUNSET("sunset", defaultTint = "E2725B"),
    MOON("moon", defaultTint = "6C7BA8"),

    // Themed.
    SPARKLES("sparkles", defaultTint = "7C5CFF"),
    COMPASS("compass", defaultTint = "2E9E8F"),

    // Charts + generators.
    HEART("heart", defaultTint = "E0567A"),
    STAR("star", defaultTint = "D4A017"),
    REPEAT("repeat", defaultTint = "4C8DD9"),
    RADIO("radio", defaultTint = "3F9E5A"),
    SHUFFLE("shuffle", defaultTint = "9B6BD6"),
    CLOCK("clock", defaultTint = "8A8577"),
    GIFT("gift", defaultTint = "D96BA0"),

    // Catch-all.
    WAVEFORM("waveform", defaultTint = "6E8AA6"),
    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        /** Exact-wire lookup; unknown → [WAVEFORM]. */
        fun fromWire(wire: String): MixStyle =
            entries.firstOrNull { it.wire == wire.trim().lowercase() } ?: WAVEFORM

        // Smart-mix keyword → style, exact match.
        private val byKeyword: Map<String, MixStyle> =
            mapOf(
                // Daypart moods.
                "morning" to SUNRISE,
                "afternoon" to SUN,
                "evening" to SUNSET,
                "night" to MOON,
                "rediscover" to CLOCK,
                "newmusic" to SPARKLES,
                "loved" to HEART,
                "onrepeat" to REPEAT,
                "essentials" to STAR,
                "discovery" to COMPASS,
            )

        // Matched by prefix after the exact map.
        private val keywordPrefixes: List<Pair<String, MixStyle>> =
            listOf(
                "daily" to SHUFFLE,
                "genre" to RADIO,
                "artist" to RADIO,
                "decade" to CLOCK,
                "wrapped" to GIFT,
            )

        /**
         * Smart-mix keyword → style: exact match first, then prefix match.
         * Unknown → [WAVEFORM].
         */
        fun fromKeyword(keyword: String): MixStyle {
            val key = keyword.trim().lowercase()
            // The exact map is checked first, so a keyword like "morningx" does not match
            // "morning" and falls through to the prefixes.
            byKeyword[key]?.let { return it }
            // The first matching prefix in list order wins. For example "genrejazz" gives RADIO
            // and "decade90s" gives CLOCK.
            for ((prefix, style) in keywordPrefixes) {
                if (key.startsWith(prefix)) return style
            }
            return WAVEFORM
        }
    }
}
