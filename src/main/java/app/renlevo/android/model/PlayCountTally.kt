package app.renlevo.android.model

/**
 * Tallies play counts across pages into one [PlayCounts] outcome.
 */
class PlayCountTally {
    var total = 0
        private set
    private var played = 0
    private var measured = 0

    /** One page. `null` means there is no answer for that title. */
    fun tally(playCounts: List<Int?>) {
        // Titles without an answer still count toward total, so the ratio's denominator covers
        // every listed title.
        total += playCounts.size
        for (count in playCounts) {
            if (count == null) continue
            measured += 1
            if (count > 0) played += 1
        }
    }

    fun summarize(): PlayCounts =
        when {
            // Checked first, so having no titles at all takes precedence over having no counts.
            total == 0 -> PlayCounts.Unavailable(PlayCounts.Reason.NO_SONGS_LISTED)
            measured > 0 -> PlayCounts.Known(played, total)
            else -> PlayCounts.Unavailable(PlayCounts.Reason.NO_PLAY_COUNTS)
        }
}
