/*
 * Converts timestamp text to epoch milliseconds by trying Instant.parse, then
 * OffsetDateTime.parse; null, blank or unparseable text gives null.
 */
package app.renlevo.android.model

import java.time.Instant
import java.time.OffsetDateTime

/** Parse ISO-8601 timestamps to epoch millis. */
object TimestampParser {
    fun parseTimestamp(value: String?): Long? {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return null
        return runCatching { Instant.parse(text).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
            .getOrNull()
    }
}
