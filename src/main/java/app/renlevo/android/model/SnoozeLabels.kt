package app.renlevo.android.model

/**
 * Display strings for snooze entries.
 */
object SnoozeLabels {
    /** Verb phrase that toggles a snooze. */
    fun actionLabel(isSnoozed: Boolean): String =
        if (isSnoozed) "Unsnooze" else "Snooze for 30 days"

    /**
     * Only exactly 1 uses the singular; 0 and negative values use the plural form.
     */
    fun daysLeftLabel(daysLeft: Int): String =
        if (daysLeft == 1) "1 day left" else "$daysLeft days left"

    /** Leading word for an entry's kind, paired with [daysLeftLabel]. */
    fun kindLabel(isArtist: Boolean): String = if (isArtist) "Artist" else "Song"

    /** Summary line for a snooze entry. */
    fun describe(entry: SnoozeEntry, now: Long): String {
        val days = daysLeftLabel(entry.daysLeft(now))
        return when {
            // Artist entries ignore detail.
            entry.isArtist -> "${kindLabel(true)} · $days"
            !entry.detail.isNullOrEmpty() -> "${entry.detail} · $days"
            else -> days
        }
    }
}
