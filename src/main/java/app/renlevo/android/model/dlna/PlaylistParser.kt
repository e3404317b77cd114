package app.renlevo.android.model.dlna

/**
 * Parses playlist bodies well enough to recover the actual stream URL, and *classifies* a URL so the
 * cast layer can decide whether it points at a real audio stream or at a list of streams.
 *
 * The classification is derived from the URL extension and the backend Content-Type.
 */
object PlaylistParser {

    enum class Kind {
        /** The resolved audio stream itself: hand this URL to the renderer as-is. */
        STREAM,
        /** A playlist/list that must be parsed for the real stream URL before casting. */
        PLAYLIST,
        /** An HLS playlist. */
        HLS
    }

    // The PLS and M3U Content-Types.
    private val playlistContentTypes = setOf(
        "audio/x-scpls",
        "application/pls+xml",
        "audio/scpls",
        "audio/x-mpegurl",
        "audio/mpegurl",
        "application/x-mpegurl",
        "application/vnd.apple.mpegurl"
    )

    /** Classifies [url] given the backend [contentType] (which may be null or carry a charset). */
    fun kindOf(url: String, contentType: String?): Kind {
        // Parameters are dropped and case is folded: "Audio/X-MpegURL; charset=utf-8" becomes
        // "audio/x-mpegurl".
        val mime = contentType?.substringBefore(';')?.trim()?.lowercase()
        // A playlist Content-Type takes precedence over the extension, so a playlist served from
        // any path still counts.
        if (mime != null && mime in playlistContentTypes) return Kind.PLAYLIST
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        if (path.endsWith(".pls") || path.endsWith(".m3u") || path.endsWith(".m3u8")) {
            return Kind.PLAYLIST
        }
        return Kind.STREAM
    }

    /** True when [text] looks like an HLS playlist body (a line starting with `#EXT-X-`). */
    fun isPlaylistText(text: String): Boolean =
        text.lineSequence().any { it.trim().startsWith("#EXT-X-") }

    /**
     * Extracts the actual stream URL from a PLS or M3U body.
     * - PLS: the `fileN=` entry values, lowest number first.
     * - M3U: the non-comment URL lines.
     * Returns the first http(s) URL found, or null.
     */
    fun extractStreamUrl(text: String): String? {
        // Lines are trimmed and blank ones dropped. PLS entries then sort by number, so file2
        // comes before file10, and a number too large for Int sorts last.
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()

        // PLS family
        val plsEntries = lines
            .filter { it.substringBefore('=').trim().lowercase().matches(Regex("file\\d+")) }
            .sortedBy { it.substringBefore('=').trim().drop(4).toIntOrNull() ?: Int.MAX_VALUE }
            .map { it.substringAfter('=').trim() }

        // M3U family: a non-comment line is the URL (tags start with '#', attributes with '[')
        val m3uEntries = lines.filter {
            // A line with '=' is kept only if it also has "://". So "NumberOfEntries=2" is
            // dropped, while a URL with a query string stays.
            !it.startsWith("#") && !it.startsWith("[") && (!it.contains('=') || it.contains("://"))
        }

        // PLS entries come before M3U lines, and the first http(s) value wins. Relative or
        // other-scheme entries are skipped.
        val candidate = (plsEntries + m3uEntries).firstOrNull {
            it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
        }
        return candidate
    }

    /**
     * Maps a raw backend Content-Type to one a DLNA renderer can decode. A missing or empty type, a
     * playlist MIME type and `application/octet-stream` are declared as audio/mpeg; any other type is
     * returned lowercased without parameters.
     */
    fun normalizeMimeType(contentType: String?): String {
        val mime = contentType?.substringBefore(';')?.trim()?.lowercase()
        // A blank header trims to empty and also maps to audio/mpeg.
        if (mime.isNullOrEmpty() || mime in playlistContentTypes) return "audio/mpeg"
        // Vague generic type: still declared as audio under an explicit MIME type.
        if (mime == "application/octet-stream") return "audio/mpeg"
        return mime
    }
}
