package app.renlevo.android.model

/** Pure stream-URL policy helpers. */
object StreamUrls {

    /** Pure resume policy: an unknown (non-positive) duration must NOT be
     *  treated as "near the end". A resume is only worth doing on a known
     *  duration with a real position that is before 90% of the duration and
     *  leaves more than 10 seconds to play (else just restart the track).
     */
    fun isResumable(positionMs: Long, durationMs: Long): Boolean {
        if (durationMs <= 0) return false              // unknown duration — don't resume
        if (positionMs < 0) return false
        // Compared as a Double. With a duration of 200_000, any position of 180_000 or more is
        // rejected.
        if (positionMs >= durationMs * 0.9) return false
        // Decides short tracks. Duration 60_000 at position 50_000 passes the 90% check (54_000)
        // but leaves exactly 10_000, so it returns false.
        return (durationMs - positionMs) > 10_000L     // enough runway still left
    }

    /** True only for URLs whose scheme is `http` / `https`. */
    fun isHttpUrl(url: String?): Boolean {
        // Without "://" the scheme is empty, so relative or scheme-less strings are rejected.
        val scheme = url?.substringBefore("://", "")?.lowercase() ?: return false
        return scheme == "http" || scheme == "https"
    }

    /**
     * Adds `timeOffset` (whole seconds of [positionMs]) to URLs accepted by
     * [TranscodeDecider.shouldTranscodeUrl], replacing any existing one.
     * Returns null for other URLs or when the offset is zero.
     */
    fun withTimeOffset(url: String?, positionMs: Long): String? {
        if (url == null || !isHttpUrl(url)) return null
        if (!TranscodeDecider.shouldTranscodeUrl(url)) return null
        // Truncates to whole seconds, so 999 ms gives 0 and the next line returns null.
        val offset = (positionMs / 1000L).coerceAtLeast(0L)
        if (offset <= 0L) return null

        // The fragment is split off first, so a '?' or '&' inside it is never parsed as query.
        val fragmentParts = url.substringBefore('#')
        val fragment = url.substringAfter('#', "")
        val query = fragmentParts.substringAfter('?', "")
        val base = fragmentParts.substringBefore('?')
        val params = query.split("&")
            .filter { it.isNotEmpty() && !it.startsWith("timeOffset=") }
            .toMutableList()
        params.add("timeOffset=$offset")
        val joinedQuery = params.joinToString("&")
        return base + "?" + joinedQuery + (if (fragment.isNotEmpty()) "#$fragment" else "")
    }

    /**
     * Rewrites the query to request `format=raw`, dropping any `format`,
     * `maxBitRate` and `timeOffset` parameters. Returns null for non-HTTP URLs
     * or when the URL already asks for `format=raw` with no bitrate or offset.
     */
    fun withRawFormat(url: String?): String? {
        if (url == null || !isHttpUrl(url)) return null
        val fragmentParts = url.substringBefore('#')
        val fragment = url.substringAfter('#', "")
        val query = fragmentParts.substringAfter('?', "")
        val base = fragmentParts.substringBefore('?')

        val parts = query.split("&").filter { it.isNotEmpty() }
        val alreadyRaw = parts.contains("format=raw") &&
            !parts.any { it.startsWith("maxBitRate=") } &&
            !parts.any { it.startsWith("timeOffset=") }
        // Null means nothing to rewrite. format=raw combined with maxBitRate or timeOffset still
        // gets rewritten.
        if (alreadyRaw) return null

        val stripped = parts.filter {
            !(it.startsWith("format=") || it.startsWith("maxBitRate=") || it.startsWith("timeOffset="))
        }
        // Every format entry was stripped, so exactly one format=raw ends up last.
        val rebuilt = (stripped + "format=raw").joinToString("&")
        return base + "?" + rebuilt + (if (fragment.isNotEmpty()) "#$fragment" else "")
    }

    /**
     * True when an HTTP(S) URL carries a `maxBitRate` parameter or a `format`
     * other than `raw`, i.e. it still needs rewriting to `format=raw`.
     */
    fun requiresRawRewrite(url: String?): Boolean {
        if (url == null || !isHttpUrl(url)) return false
        val query = url.substringBefore('#').substringAfter('?', "")
        val parts = query.split("&").filter { it.isNotEmpty() }
        if (parts.any { it.startsWith("maxBitRate=") }) return true
        val formatValue = parts.firstOrNull { it.startsWith("format=") }?.substringAfter('=')
        // Only the first format entry is examined. With no format and no maxBitRate the result is
        // false.
        return formatValue != null && formatValue != "raw"
    }
}
