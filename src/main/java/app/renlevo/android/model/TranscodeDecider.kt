package app.renlevo.android.model

/**
 * Decides whether a stream request will be transcoded by the server:
 * - No `maxBitRate` + no explicit format → passthrough (original file)
 * - `maxBitRate` set OR explicit `format != "raw"` → transcoded
 * - Explicit `format=raw` → always passthrough
 */
object TranscodeDecider {

    /**
     * @param maxBitRate desired bitrate cap (null means no cap)
     * @param format transcode container name (null means no explicit format)
     * @return true if the server will transcode the stream
     */
    fun shouldTranscode(maxBitRate: Int?, format: String?): Boolean {
        // This check must stay first. Example: "format=raw&maxBitRate=128" is still passthrough.
        if (format != null && format.equals("raw", ignoreCase = true)) return false
        return maxBitRate != null || format != null
    }

    /**
     * Inspects a Subsonic stream [url] and returns true if it resolves to a transcoded
     * stream.  Looks for the `maxBitRate` and `format` query parameters; a `maxBitRate`
     * that is not a positive number counts as absent.
     */
    fun shouldTranscodeUrl(url: String): Boolean {
        val query = url.substringBefore('#').substringAfter('?', "")
        var maxBitRate: Int? = null
        var format: String? = null
        // Repeated parameters overwrite earlier ones, so the last one wins. Keys are
        // case-sensitive and values are not URL-decoded.
        for (part in query.split('&')) {
            if (part.isEmpty()) continue
            val key = part.substringBefore('=')
            val v = part.substringAfter('=', "")
            when (key) {
                "format" -> format = if (v.isNotEmpty()) v else null
                "maxBitRate" -> maxBitRate = v.toIntOrNull()?.takeIf { it > 0 }
            }
        }
        return shouldTranscode(maxBitRate, format)
    }
}
