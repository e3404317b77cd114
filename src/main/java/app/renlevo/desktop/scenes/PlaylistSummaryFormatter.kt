/*
 * Formats playlist durations and track counts as display text, each function taking a nullable
 * Int.
 */
package app.renlevo.desktop.scenes

object PlaylistSummaryFormatter {
    /** Duration in seconds → "H:MM:SS" or "M:SS". */
    fun formatClock(totalSeconds: Int?): String {
        // Null and negative inputs become 0, giving "0:00".
        val total = (totalSeconds ?: 0).coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return when {
            // For example, 3725 seconds gives h 1, m 2 and s 5, so "1:02:05".
            h > 0 -> "%d:%02d:%02d".format(h, m, s)
            else -> "%d:%02d".format(m, s)
        }
    }

    fun formatHoursMinutes(totalSeconds: Int?): String? {
        // Null, zero or negative input returns null rather than "0 min".
        if (totalSeconds == null || totalSeconds <= 0) return null
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        return when {
            h > 0 -> "$h hr $m min"
            else -> "$m min"
        }
    }

    /**
     * %,d groups digits by locale, so 1234 gives "1,234 tracks" in English; a null count gives
     * null.
     */
    fun formatTrackCount(count: Int?): String? = count?.let { "1 track".takeIf { count == 1 } ?: "%,d tracks".format(count) }
}
