package app.renlevo.android.model

import java.net.URLDecoder

/**
 * Resolves the (MIME type, file extension) pair for a Subsonic stream URL from its `format`
 * query parameter, accepting both the `/rest/stream` and `/rest/stream.view` endpoints.
 */
object StreamFormatResolver {

    /**
     * Maps a decoded, lower-cased `format` value to its (MIME type, file extension) pair.
     * Only AAC is mapped.
     */
    private val FORMAT_TYPES: Map<String, Pair<String, String>> = mapOf(
        "aac" to ("audio/aac" to "aac")
    )

    /** Returns the MIME type for a Subsonic stream URL, or null if the URL is not resolvable. */
    fun getMimeType(streamUrl: String?): String? = parseFormat(streamUrl)?.first

    /** Returns the file extension for a Subsonic stream URL, or null if the URL is not resolvable. */
    fun getFileExtension(streamUrl: String?): String? = parseFormat(streamUrl)?.second

    private fun parseFormat(streamUrl: String?): Pair<String, String>? {
        if (streamUrl.isNullOrBlank()) return null
        // A URL with no "://" yields an empty scheme and is rejected.
        val schemeBoundary = streamUrl.substringBefore("://", "").lowercase()
        val isHttp = schemeBoundary == "http" || schemeBoundary == "https"
        if (!isHttp) return null

        val withoutFragment = streamUrl.substringBefore('#')
        val withoutQuery = withoutFragment.substringBefore('?')
        val authorityEnd = withoutQuery.substringAfter("://").substringAfter('/', "")
        val path = "/$authorityEnd".lowercase()
        if (!path.endsWith("/rest/stream") && !path.endsWith("/rest/stream.view")) return null

        val queryString = withoutFragment.substringAfter('?', "")
        if (queryString.isEmpty()) return null

        // The last `format` parameter wins.
        val formatValue = queryString.split('&')
            .filter { it.isNotEmpty() }
            .map { it.substringBefore('=') to it.substringAfter('=', "") }
            .findLast { (key, _) -> key == "format" }
            ?.second
            ?: return null
        // The value is decoded, trimmed and lower-cased, so "AAC%20" becomes "aac". A value that
        // is blank after this gives null.
        val normalized = urlDecode(formatValue).trim().lowercase()
        return if (normalized.isEmpty()) null else FORMAT_TYPES[normalized]
    }

    private fun urlDecode(value: String): String {
        return try {
            // URLDecoder throws on a malformed escape such as "%zz". In that case the raw value is
            // looked up as it is.
            URLDecoder.decode(value, "UTF-8")
        } catch (e: Throwable) {
            value
        }
    }
}
