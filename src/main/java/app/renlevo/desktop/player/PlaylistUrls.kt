package app.renlevo.desktop.player

/**
 * Pure helpers for desktop playlist URLs.
 *
 * Playlist URLs (`.m3u8` / `.m3u` / `.pls` / etc.) are never rewritten
 * from HTTP to `icyx://`; only other `http://` URLs are.
 */
internal object PlaylistUrls {
    /** Playlist-extension suffixes, compared against the lowercased URL. */
    private val PLAYLIST_EXTENSIONS = listOf(".m3u8", ".m3u", ".pls", ".asx", ".xspf")

    /**
     * Decide whether to rewrite [url] to `icyx://` before handing it to VLC.
     *
     * Rules:
     *  - If [enabled] is false, return [candidate] untouched.
     *  - If [candidate] differs from [url], return [candidate].
     *  - Only rewrite `http://` URLs (case-insensitive).
     *  - Playlist URLs (`.m3u8`, `.m3u`, `.pls`, …) are not rewritten.
     */
    fun rewriteHttpToIcy(url: String, candidate: String, enabled: Boolean): String {
        if (!enabled) return candidate
        // A candidate that already differs from url is returned as is; only an unchanged url is
        // rewritten.
        if (candidate != url) return candidate
        if (!url.startsWith("http://", ignoreCase = true)) return candidate
        if (isPlaylistUrl(url)) return candidate

        // Keep everything after the scheme exactly as input.
        val rest = url.substring("http://".length)
        return "icyx://$rest"
    }

    /**
     * Heuristic check: does [url] point at a playlist file?
     * Fragment and query string are stripped before the extension check (case-insensitive).
     */
    fun isPlaylistUrl(url: String): Boolean {
        // The fragment is cut before the query, so "/List.M3U?t=1#x" reduces to "/list.m3u" and
        // matches.
        val lowered = url.substringBefore('#').substringBefore('?').lowercase()
        return PLAYLIST_EXTENSIONS.any { lowered.endsWith(it) }
    }

    /**
     * Returns true if the URL carries the `icyx://` scheme (case-insensitive).
     */
    fun isIcyUrl(url: String): Boolean = url.startsWith("icyx://", ignoreCase = true)
}
