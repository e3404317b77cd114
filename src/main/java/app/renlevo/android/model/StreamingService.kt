package app.renlevo.android.model

/**
 * A third-party streaming service recognised by its track/album id.
 *
 * The id alone identifies the service — badge text, display name and brand colours are static
 * per service. Recognised id schemes:
 *
 *  - `ext-{service}-{nativeId}`
 *  - `pl-{service}-{nativeId}`
 */
enum class StreamingService(
    /** Badge text rendered for the service. */
    val badgeLabel: String,
    val displayName: String,
    /** Badge background, ARGB (0xFF RRGGBB). */
    val fill: Long,
    /** Badge text colour, ARGB. */
    val ink: Long,
) {
    /**
     * Colour literals above 0x7FFFFFFF are Long, so these fields are Long. The top byte FF is full
     * alpha.
     */
    DEEZER("DEEZER", "Deezer", fill = 0xFFA238FF, ink = 0xFFFFFFFF),
    QOBUZ("QOBUZ", "Qobuz", fill = 0xFF2F6BFF, ink = 0xFFFFFFFF),
    TIDAL("TIDAL", "Tidal", fill = 0xFF00A3A8, ink = 0xFFFFFFFF),
    YANDEX("YANDEX", "Yandex Music", fill = 0xFFE5A000, ink = 0xFF1A1400),
    SQUIDWTF("SQUIDWTF", "SquidWTF", fill = 0xFF6B6E7C, ink = 0xFFFFFFFF),
    ;

    companion object {
        /**
         * Maps a track's OR an album's id to its service; null (no badge) for ids in any other
         * format and for anything malformed.
         */
        fun fromId(id: String?): StreamingService? {
            // The id is lowercased before splitting, so "EXT-Tidal-42" matches TIDAL.
            val parts = id?.lowercase()?.split("-") ?: return null
            if (parts.size >= 3 && (parts[0] == "ext" || parts[0] == "pl")) {
                // The lowercased enum name must equal the second segment exactly. An unknown
                // service gives null.
                val service = entries.firstOrNull { it.name.lowercase() == parts[1] } ?: return null
                // The native id may contain hyphens and is rejoined, so "ext-tidal-a-b" keeps
                // "a-b". "ext-tidal-" leaves an empty id and gives null.
                return if (parts.drop(2).joinToString("-").isNotEmpty()) service else null
            }

            return null
        }
    }
}
