package app.renlevo.android.model

/**
 * Projection of now-playing entries into [ServerListenerRow]s for the listening feed, plus the
 * helpers that format a row's subtitle.
 *
 * Pure: no `SharedPreferences`, no ViewModel, no network.
 */
object ListeningFeed {

    /**
     * Project raw now-playing entries into feed rows.
     *
     *  - Returns an empty list when [currentUser] is null or blank.
     *  - Drops the current user's own entries.
     *  - Drops empty usernames.
     *  - Drops entries whose `state == "stopped"`.
     *  - Marks entries whose `state == "paused"`.
     *  - Sorts most-recent listener first, a full tie broken case-insensitively by username.
     *  - De-duplicates on the row id, keeping the first row.
     */
    fun buildFeed(entries: List<NowPlayingEntry>, currentUser: String?): List<ServerListenerRow> {
        // A null, empty or whitespace-only user yields no feed at all. The name is trimmed before
        // it is compared with entry usernames.
        val own = currentUser?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val rows = entries.mapNotNull { e ->
            val username = e.username?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // Own entries are matched ignoring case, so "Alice" also drops "alice".
            if (username.equals(own, ignoreCase = true)) return@mapNotNull null
            // Only the exact string "stopped" is dropped. Paused entries stay and are flagged
            // below.
            if (e.state == "stopped") return@mapNotNull null
            // The row id is username|player|track id, with a null player as empty, e.g. "bob||t1".
            // De-duplication keys on this id.
            ServerListenerRow(
                id = "$username|${e.playerName ?: ""}|${e.track.id}",
                username = username,
                title = e.track.title,
                artist = e.track.artist?.takeIf { it.isNotEmpty() },
                playerName = e.playerName,
                minutesAgo = e.minutesAgo.coerceAtLeast(0),
                isPaused = e.state == "paused",
                coverArtId = e.track.coverArtId,
                albumId = e.track.albumId,
            )
        }

        // Sorting happens before de-duplication, so the row kept for a repeated id is the most
        // recent one. Full ties keep their input order.
        val sorted = rows.sortedWith(TitleTieBreaker(MinutesAgoComparator()))
        val seen = HashSet<String>()
        // HashSet.add returns false for an id already seen, so only the first row per id passes.
        return sorted.filter { seen.add(it.id) }
    }

    /**
     * Format a "minutes ago" value using English short forms; negative values count as now.
     */
    fun formatMinutesAgo(minutes: Int): String {
        val m = minutes.coerceAtLeast(0)
        return when {
            m == 0 -> "now"
            m < 60 -> "$m min. ago"
            // Whole hours, truncated: 119 gives "1 hr. ago".
            m < 1440 -> "${m / 60} hr. ago"
            else -> {
                // Whole days, truncated: 1440 gives "1 day ago", 2880 gives "2 days ago".
                val days = m / 1440
                if (days == 1) "1 day ago" else "$days days ago"
            }
        }
    }

    /**
     * Joins the row's player name with either [pausedLabel] (when paused) or the age formatted by
     * [agoFormatter], separated by `" · "` and skipping missing or empty parts.
     */
    fun buildSubtitle(
        row: ServerListenerRow,
        pausedLabel: String,
        agoFormatter: (Int) -> String,
    ): String {
        val agoPart = if (row.isPaused) pausedLabel else agoFormatter(row.minutesAgo)
        // A null player or an empty label or age is left out. A paused row with no player shows
        // just the label.
        return listOfNotNull(row.playerName, agoPart).filter { it.isNotEmpty() }.joinToString(" · ")
    }
}
