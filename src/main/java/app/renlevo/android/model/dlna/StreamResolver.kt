package app.renlevo.android.model.dlna

/**
 * Decides whether a stream URL points at a real audio stream or at a playlist, and rewrites it to the
 * true stream URL when needed.
 *
 * Two cases are handled:
 *  - a **plain playlist** ([PlaylistParser.kindOf] `== PLAYLIST`: `.pls` / `.m3u` / `.m3u8` and the
 *    full m3u/pls MIME set) is followed: [resolve] fetches it and reads the real stream URL out of the
 *    body, within a fixed time budget.
 *  - an **HLS** playlist is recognised by the body (`#EXT-X-`) and returned unchanged for the renderer.
 *
 * The fetch and the clock are passed in, so no network types are used here.
 */
object StreamResolver {

    /**
     * The result of resolving a stream URL for casting. A [Hls] result means "give the renderer this
     * unchanged playlist".
     */
    sealed class ResolveResult {
        abstract val url: String
        /** Not a playlist (a plain audio stream, a non-HTTP source, or a resolution that failed): the original URL. */
        data class Kept(override val url: String) : ResolveResult()
        /** A playlist fetch that resolved to a real stream: the stream URL to cast instead. */
        data class Stream(override val url: String) : ResolveResult()
        /** An HLS playlist: returned unchanged for the renderer to play. */
        data class Hls(override val url: String) : ResolveResult()
    }

    /**
     * What a playlist-resolution fetch returned. [status] is the HTTP status (a non-2xx result cannot
     * be a usable playlist); [landedUrl] is the URL the fetch ended on; [body] may be null.
     */
    data class Fetched(
        val status: Int,
        val landedUrl: String,
        val contentType: String?,
        val body: String?,
    )

    /**
     * Whether [url] is an http(s) URL whose path points at a playlist (`.pls` / `.m3u` / `.m3u8`),
     * thereby worth resolving before handing to a renderer. The check is path-based only.
     */
    fun isHttpPlaylist(url: String): Boolean {
        /**
         * A URL without "://" yields an empty scheme and is never treated as a playlist.
         */
        val scheme = url.substringBefore("://", "").lowercase()
        if (scheme != "http" && scheme != "https") return false
        /**
         * Passing a null Content-Type makes this a path-only check, so the decision needs no
         * fetch.
         */
        return PlaylistParser.kindOf(url, null) == PlaylistParser.Kind.PLAYLIST
    }

    /** Whether a remote fetch of [url] with [contentType] would classify as a plain playlist. */
    fun isPlaylist(url: String, contentType: String?): Boolean =
        PlaylistParser.kindOf(url, contentType) == PlaylistParser.Kind.PLAYLIST

    /** The resolved URL: a plain playlist becomes its inner stream URL; anything else is [url] as-is. */
    fun resolveUrl(
        url: String,
        timeoutMs: Long = 6_000,
        clock: () -> Long = { System.currentTimeMillis() },
        fetch: (url: String, timeoutMs: Long) -> Fetched?,
    ): String = resolve(url, timeoutMs, clock, fetch).url

    /**
     * Resolves a stream URL for casting. A URL that is not an http(s) playlist is kept untouched with
     * no fetch. Plain playlists (pls/m3u, full MIME set) are followed to the inner stream URL; HLS
     * playlists are recognised and returned unchanged. All within [timeoutMs]; any fetch failure
     * keeps [url].
     */
    fun resolve(
        url: String,
        timeoutMs: Long,
        clock: () -> Long,
        fetch: (url: String, timeoutMs: Long) -> Fetched?,
    ): ResolveResult {
        if (!isHttpPlaylist(url)) return ResolveResult.Kept(url)
        return followPlaylist(url, timeoutMs, clock, fetch)
    }

    private fun followPlaylist(
        url: String,
        timeoutMs: Long,
        clock: () -> Long,
        fetch: (String, Long) -> Fetched?,
    ): ResolveResult {
        val kept = ResolveResult.Kept(url)
        val start = clock()
        // At most three hops through chained playlists.
        var current = url
        repeat(3) {
            // The budget covers all hops together and is measured from the first clock reading.
            val remaining = timeoutMs - (clock() - start)
            if (remaining <= 0) return kept
            // Each fetch gets at most 5 s and never more than what is left. With a 6,000 ms budget
            // and 2,000 ms spent, the fetch gets 4,000 ms.
            val result = fetch(current, minOf(5_000L, remaining)) ?: return kept
            // A fetch can overrun its own timeout, so the total is checked again before its result
            // is used.
            if (clock() - start > timeoutMs) return kept
            if (result.status !in 200..299) return kept
            // A direct audio response lands straight on a stream URL: cast it as-is.
            if (PlaylistParser.kindOf(result.landedUrl, result.contentType) == PlaylistParser.Kind.STREAM) {
                // The landed URL is cast instead of the requested one, so a redirect target is
                // kept. A response with no playlist Content-Type on a path without a playlist
                // extension counts as a stream here, whatever its body.
                return ResolveResult.Stream(result.landedUrl)
            }
            // An HLS playlist is recognised and left as-is, not truncated to a segment.
            val body = result.body.orEmpty()
            // This returns the URL fetched on this hop, which after a chained hop is an inner URL
            // rather than the original.
            if (PlaylistParser.isPlaylistText(body)) return ResolveResult.Hls(current)
            val inner = PlaylistParser.extractStreamUrl(body) ?: return kept
            // A plain playlist whose inner is a direct stream: cast it. An inner that is another
            // playlist is followed, bounded by the loop and the time budget.
            if (!isHttpPlaylist(inner)) return ResolveResult.Stream(inner)
            // The inner URL always starts with http(s), so reaching here means its path has a
            // playlist extension.
            current = inner
        }
        // If all three hops only led to further playlists, the original URL is kept.
        return kept
    }
}
