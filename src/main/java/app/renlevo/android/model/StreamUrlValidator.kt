package app.renlevo.android.model

/** Pure stream-URL checks. */
object StreamUrlValidator {
    /**
     * Returns [url] when [maxSizeBytes] is below 1000, [durationMillis] is positive,
     * [StreamUrls.isHttpUrl] accepts the URL and its query has no timeOffset parameter;
     * otherwise null.
     */
    fun validateStreamUrl(url: String?, durationMillis: Long, maxSizeBytes: Long): String? {
        if (maxSizeBytes >= 1000L) return null
        if (durationMillis <= 0L) return null
        if (!StreamUrls.isHttpUrl(url)) return null
        // The fragment is cut first. A URL without '?' gives an empty query, and the name match is
        // case-sensitive.
        val hasWindow = url!!.substringBefore('#').substringAfter('?', "")
            .split('&').any { it.startsWith("timeOffset=") }
        return if (hasWindow) null else url
    }
}
