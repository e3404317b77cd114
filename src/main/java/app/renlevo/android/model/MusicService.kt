package app.renlevo.android.model

/**
 * Streaming services that can be searched for a track through a web search URL.
 *
 * Only DEEZER and TIDAL are mapped from a [MusicSource] (see [fromSource]).
 */
enum class MusicService(val displayName: String) {
    DEEZER("Deezer"),
    TIDAL("Tidal"),
    YOUTUBE_MUSIC("YouTube Music"),
    APPLE_MUSIC("Apple Music"),
    SPOTIFY("Spotify"),
    ;

    /**
     * Search URL for "artist title". `null` when both inputs are blank
     * (nothing to search). Every byte outside the service's safe set is
     * percent-encoded.
     */
    fun buildSearchUrl(artist: String, title: String): String? {
        // Trimming keeps a blank artist or title from leaving an edge space; two blanks join to "
        // ", which trims to empty.
        val query = "$artist $title".trim()
        if (query.isEmpty()) return null
        return when (this) {
            // Path-segment services keep &, = and + literal but encode '/' and '?', so "AC/DC"
            // stays in one segment as "AC%2FDC".
            DEEZER -> "https://www.deezer.com/search/${query.percentEncode(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!\$&'()*+,;=:@"
            )}"
            SPOTIFY -> "https://open.spotify.com/search/${query.percentEncode(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!\$&'()*+,;=:@"
            )}"
            // Query services keep '/' and '?' but encode &, = and +, so a "&" in a title cannot
            // split the q parameter; a space becomes %20.
            TIDAL -> "https://listen.tidal.com/search?q=${query.percentEncode(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!\$'()*,;:@/?"
            )}"
            YOUTUBE_MUSIC -> "https://music.youtube.com/search?q=${query.percentEncode(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!\$'()*,;:@/?"
            )}"
            APPLE_MUSIC -> "https://music.apple.com/search?term=${query.percentEncode(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!\$'()*,;:@/?"
            )}"
        }
    }

    companion object {
        /**
         * Percent-encode UTF-8 bytes, keeping ASCII characters contained in
         * [safeChars] literal.
         */
        fun String.percentEncode(safeChars: String): String = buildString {
            for (byte in this@percentEncode.toByteArray(Charsets.UTF_8)) {
                // Kotlin Byte is signed, so UTF-8 bytes of 0x80 and above would be negative
                // without the 0xFF mask.
                val value = byte.toInt() and 0xFF
                // Bytes of 0x80 and above are always encoded, so "é" becomes "%C3%A9" whatever
                // safeChars holds.
                if (value < 0x80 && safeChars.indexOf(value.toChar()) >= 0) {
                    append(value.toChar())
                } else {
                    append('%')
                    // High nibble then low nibble, e.g. space 0x20 gives "%20".
                    append("0123456789ABCDEF"[value shr 4])
                    append("0123456789ABCDEF"[value and 0x0F])
                }
            }
        }

        /** The service matching [source], or null when there is none. */
        fun fromSource(source: MusicSource?): MusicService? = when (source) {
            MusicSource.DEEZER -> DEEZER
            MusicSource.TIDAL -> TIDAL
            else -> null
        }

        /**
         * The service matching [source] first when there is one, the
         * remaining services after in enum order.
         */
        fun orderedServices(source: MusicSource?): List<MusicService> {
            // With no match, every service comes back in declaration order.
            val detected = fromSource(source)
                ?: return entries.toList()
            return listOf(detected) + entries.filter { it != detected }
        }
    }
}
