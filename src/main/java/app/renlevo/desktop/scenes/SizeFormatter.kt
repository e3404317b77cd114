package app.renlevo.desktop.scenes

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.roundToInt

/** Size, time and duration formatting helpers. */
object SizeFormatter {

    /** Short frequency labels from 31 Hz to 16 kHz. */
    private val bandLabels = listOf("31", "63", "125", "250", "500", "1k", "2k", "4k", "8k", "16k")

    /**
     * Base-1024 size with one decimal, whole values without one: `5368709120L` → `"5 GB"`,
     * `2352504832L` → `"2.2 GB"`, `0L` → `"0 bytes"`, `-1L` → `"0 bytes"`.
     *
     * @param bytes raw byte count; negative values give `"0 bytes"`
     */
    fun formatBytes(bytes: Long): String {
        // Negative counts return early, so the loop below only ever sees values of 1024 or more.
        if (bytes < 0) return "0 bytes"
        if (bytes < 1024) return "$bytes bytes"
        val units = listOf("KB", "MB", "GB", "TB", "PB")
        var value = bytes.toDouble() / 1024.0
        var unitIndex = 0
        // Stops at PB, so larger sizes show as many PB rather than moving to a further unit.
        while (value >= 1024.0 && unitIndex < units.lastIndex) {
            value /= 1024.0
            unitIndex++
        }
        // One-decimal rounding: 2352504832 bytes is 2.19 GB, then 21.9 rounds to 22, giving 2.2.
        val rounded = (value * 10).roundToInt() / 10.0
        // A whole result drops its ".0": 5.0 becomes "5 GB".
        return if (rounded == rounded.toLong().toDouble()) {
            "${rounded.toLong()} ${units[unitIndex]}"
        } else {
            "$rounded ${units[unitIndex]}"
        }
    }

    /** Medium date and short time in the system time zone. */
    fun formatDateTime(epochMillis: Long): String =
        DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

    /** Whole gibibytes in [bytes], rounded down. */
    fun bytesToGigabytes(bytes: Long): Long = bytes / (1024L * 1024 * 1024)

    /** [gb] gibibytes in bytes. */
    fun gigabytesToBytes(gb: Long): Long = gb * (1024L * 1024 * 1024)

    /**
     * Clamps a stored cache limit to at least 1 GB and at most the disk size (never below 1 GB);
     * an unset limit (`<= 0`) gives the 5 GB default.
     */
    fun clampCacheLimit(storedBytes: Long, diskBytes: Long): Long {
        // The literal is 5 × 1073741824.
        if (storedBytes <= 0L) return 5368709120L // 5 GB
        val oneGb = 1024L * 1024 * 1024
        // maxOf keeps ceiling ≥ oneGb even on disks under 1 GB, since coerceIn throws when min >
        // max.
        val ceiling = maxOf(oneGb, diskBytes)
        return storedBytes.coerceIn(oneGb, ceiling)
    }

    /** Gain rounded to one decimal with a ` dB` suffix: `-1.5f` → `"-1.5 dB"`. */
    fun formatDecibels(gainDb: Float): String = "${(gainDb * 10).roundToInt() / 10.0} dB"

    /**
     * A relative time caption for [epochMillis] as seen at [nowMillis]: minutes under an
     * hour (never `0 hr`), hours under a day, then days.
     */
    fun formatTimeAgo(epochMillis: Long, nowMillis: Long): String {
        // Future timestamps count as zero minutes, and integer division floors, so 59 s gives
        // "just now".
        val minutes = maxOf(0L, nowMillis - epochMillis) / 60_000L
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> "$minutes min ago"
            // Hours are floored: 90 minutes gives "1 hr ago".
            minutes < 24 * 60 -> "${minutes / 60} hr ago"
            else -> {
                val days = minutes / (24 * 60)
                if (days == 1L) "1 day ago" else "$days days ago"
            }
        }
    }

    /**
     * A minutes duration as a caption: `"45 Minutes"`, `"1 Hour"`, `"2 Hours"`, or
     * `"2 h 30 min"` when it is not a whole number of hours.
     */
    fun formatMinutes(totalMinutes: Int): String =
        when {
            // Zero and negative values also take this branch, e.g. "0 Minutes".
            totalMinutes < 60 -> "$totalMinutes Minutes"
            totalMinutes == 60 -> "1 Hour"
            // Whole multiples above one hour: 120 gives "2 Hours".
            totalMinutes % 60 == 0 -> "${totalMinutes / 60} Hours"
            else -> "${totalMinutes / 60} h ${totalMinutes % 60} min"
        }
}
