/*
 * Returns the trimmed header when non-empty, otherwise "bytes" for status 206 or positive length,
 * else "none".
 */
package app.renlevo.desktop.cast

object RangeUnit {
    fun resolveRangeUnit(statusCode: Int, contentLength: Long, header: String?): String {
        val h = header?.trim()
        if (!h.isNullOrEmpty()) return h
        return if (statusCode == 206 || contentLength > 0) "bytes" else "none"
    }
}
