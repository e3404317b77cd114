package app.renlevo.android.model

/**
 * Centralizes the format checks used when caching stream URLs.
 */
object FormatSupport {

    /**
     * True when the URL passes [StreamUrls.requiresRawRewrite] and requests mp3, aac or opus
     * (a URL without a `format` parameter counts as mp3).
     */
    fun isSupportedUrl(url: String?): Boolean {
        if (!StreamUrls.requiresRawRewrite(url)) return false
        return extractFormat(url) in SUPPORTED_FORMATS
    }

    /**
     * Returns the target container format that should be requested when
     * caching: "aac" or "opus" when the URL asks for it, otherwise "mp3".
     */
    fun getTargetFormat(url: String?): String {
        return when (extractFormat(url)) {
            "aac" -> "aac"
            "opus" -> "opus"
            else -> "mp3"
        }
    }

    /**
     * Compares the downloaded byte count against the server-reported
     * [expected] Content-Length.  Returns `true` when something was
     * downloaded and the expected size is either unknown (≤ 0) or matches exactly.
     */
    fun matchesSize(downloaded: Long, expected: Long): Boolean {
        if (downloaded <= 0L) return false
        // If the expected size is unknown, any non-empty download is accepted.
        if (expected <= 0L) return true
        return downloaded == expected
    }

    /**
     * The first `format` parameter wins. Its value is neither decoded nor lower-cased, so "AAC" is
     * unsupported and targets mp3. "format=" yields "", which is also unsupported.
     */
    private fun extractFormat(url: String?): String {
        return (url ?: "")
            .substringBefore('#')
            .substringAfter('?', "")
            .split('&')
            .firstOrNull { it.startsWith("format=") }
            ?.substringAfter('=') ?: "mp3"
    }

    private val SUPPORTED_FORMATS = setOf("mp3", "aac", "opus")
}
