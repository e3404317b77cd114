package app.renlevo.android.model

object StreamUrlRewriter {

    /**
     * Replaces the format, bit rate and time offset parameters of an http(s) stream URL with
     * mp3 at 320. Returns null for other schemes or when the URL would not change.
     */
    fun rewriteStreamUrl(input: String): String? {
        // No "://" gives an empty scheme, so such input returns null; lowercasing lets "HTTPS"
        // through.
        val scheme = input.substringBefore("://", "").lowercase()
        if (scheme != "http" && scheme != "https") return null

        val noFragment = input.substringBefore('#')
        val fragment = input.substring(noFragment.length)
        val base = noFragment.substringBefore('?')
        val query = noFragment.substringAfter('?', "")
        // Empty pieces from "&&" are dropped, and names are matched before '=', so a bare "format"
        // is stripped too.
        val preserved = query.split("&")
            .filter { it.isNotEmpty() }
            .filterNot { STRIP_PARAMS.contains(it.substringBefore('=')) }

        val rewritten = "$base?${(preserved + "format=mp3" + "maxBitRate=320").joinToString("&")}$fragment"
        // Null only when the kept params already end with format=mp3&maxBitRate=320 in that order.
        return rewritten.takeIf { it != input }
    }

    fun shouldSuppressChange(currentUrl: String, nextUrl: String?, elapsedMs: Long, didSeek: Boolean): Boolean {
        return !didSeek && elapsedMs < 1000 && currentUrl != nextUrl
    }

    fun returnIfEqual(pendingSeek: String?, completedStart: String?): String? {
        return pendingSeek?.takeIf { it == completedStart }
    }

    private val STRIP_PARAMS = setOf("format", "maxBitRate", "timeOffset")
}
