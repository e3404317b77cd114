package app.renlevo.desktop.librarydoctor

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats timestamps into the compact local form shown on screen — "12 Jan 2026 at 14:05"
 * in the device's own zone.
 */
object DateFormatter {

    /**
     * Month abbreviations follow the default locale, so "Jan" appears only under English names.
     */
    private val FORMATTER = DateTimeFormatter.ofPattern("d MMM yyyy 'at' HH:mm")

    /**
     * Parses an ISO timestamp into the compact local form, or returns the raw string
     * unchanged when it can't be parsed.
     */
    fun formatIsoTimestamp(iso: String): String =
        runCatching {
            // Shifted into the device zone, so the clock time shown can differ from the one in the
            // string.
            OffsetDateTime.parse(iso)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(FORMATTER)
        }.recoverCatching {
            // Second attempt. A string neither parser accepts is shown as given.
            Instant.parse(iso)
                .atZone(ZoneId.systemDefault())
                .format(FORMATTER)
        }.getOrElse { iso }

    /** Formats an epoch-millisecond timestamp in the device's own zone. */
    fun formatEpochMillis(millis: Long): String =
        Instant.ofEpochMilli(millis)
            .atZone(ZoneId.systemDefault())
            .format(FORMATTER)
}
