package app.renlevo.android.model

/**
 * A release anniversary: a [ReleaseDateEntry] and how many years ago it was
 * released.
 */
data class ReleaseAnniversary(
    /** The release-date entry. */
    val entry: ReleaseDateEntry,
    /** Years since the release. */
    val yearsAgo: Int
) {
    /** The underlying entry's id. */
    val entryId: String get() = entry.id

    /**
     * A getter with no backing field, so each read goes to `entry`.
     */
    val album: Album get() = entry.album

    /** Formats the anniversary label for the entry's year through [format]. */
    fun formatAnniversary(format: (Int) -> String): String =
        ReleaseDates.formatYearLabel(entry.year, yearsAgo, format)
}
