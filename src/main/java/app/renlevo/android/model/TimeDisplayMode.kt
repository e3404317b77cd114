/*
 * Two-state choice between a remaining-time and a total-time clock. Each state carries its UI
 * texts and computes the value to show. A companion parses a stored name leniently.
 */
package app.renlevo.android.model

enum class TimeDisplayMode {
    REMAINING,
    TOTAL;

    fun toggled(): TimeDisplayMode = when (this) {
        REMAINING -> TOTAL
        TOTAL -> REMAINING
    }

    val description: String get() = when (this) {
        REMAINING -> "Showing time remaining. Click for total time."
        TOTAL -> "Showing total time. Click for time remaining."
    }

    val contentDescription: String get() = when (this) {
        REMAINING -> "Time remaining, switch to total time"
        TOTAL -> "Total time, switch to time remaining"
    }

    /** Returns the time to show: the negated remaining time or the total duration, never below zero in magnitude. */
    fun displayedTime(positionMs: Long, durationMs: Long): Long = when (this) {
        REMAINING -> {
            // The remaining time is clamped before negating, so a position past the end shows 0.
            // For example, 30000 ms into 180000 ms gives -150000.
            val remaining = (durationMs - positionMs).coerceAtLeast(0)
            -remaining
        }
        TOTAL -> durationMs.coerceAtLeast(0)
    }

    companion object {
        fun parse(rawValue: String?): TimeDisplayMode {
            val trimmed = rawValue?.trim()
            // The name is trimmed and compared ignoring case, so " total " → TOTAL. Null or an
            // unknown name falls back to REMAINING.
            val match = entries.firstOrNull { it.name.equals(trimmed, ignoreCase = true) }
            return match ?: REMAINING
        }
    }
}
