package app.renlevo.android.model

import kotlin.math.abs

/**
 * Drops near-duplicates. Two tracks are duplicates when they share the same normalized (title + artist)
 * key AND their durations are within [DURATION_TOLERANCE_SECONDS] of each other, or either duration is
 * unknown. Tracks with a blank title or artist are always kept. The first occurrence is kept; the
 * original order is preserved.
 */
object DuplicateFilter {

    /** Keep the first occurrence; later tracks are dropped when they have the same key and a close or
     *  unknown duration. */
    fun removeNearDuplicates(tracks: List<Track>): List<Track> {
        if (tracks.size < 2) return tracks
        // Each key keeps the durations of every kept track, so the same title and artist with
        // far-apart durations can all survive.
        val durationsByKey = HashMap<String, MutableList<Int?>>(tracks.size)
        val out = ArrayList<Track>(tracks.size)
        for (track in tracks) {
            val artist = track.artist.orEmpty().trim()
            val title = track.title.trim()
            if (artist.isEmpty() || title.isEmpty()) {
                out += track
                continue
            }
            val key = TrackMatcher.key(title = title, artist = artist)
            val durations = durationsByKey.getOrPut(key) { mutableListOf() }
            // A track is checked against all kept durations for its key. Dropped tracks never add
            // theirs, so matching stays anchored to kept ones.
            val duplicate = durations.any { existing -> areDurationsClose(existing, track.duration) }
            if (!duplicate) {
                durations += track.duration
                out += track
            }
        }
        return out
    }

    private fun areDurationsClose(existing: Int?, current: Int?): Boolean {
        // A null or non-positive duration counts as unknown and always matches. E.g. 200 vs 205 is
        // close, and 200 vs 206 is not.
        val knownExisting = existing?.takeIf { it > 0 } ?: return true
        val knownCurrent = current?.takeIf { it > 0 } ?: return true
        val difference = abs(knownExisting - knownCurrent)
        return difference <= DURATION_TOLERANCE_SECONDS
    }

    private const val DURATION_TOLERANCE_SECONDS = 5
}
