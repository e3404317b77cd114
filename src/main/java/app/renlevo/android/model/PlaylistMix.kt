package app.renlevo.android.model

import kotlinx.serialization.Serializable
import kotlin.random.Random

@Serializable
data class PlaylistMix(
    /** Name of the playlist being interleaved in. */
    val secondPlaylistName: String,
    /** Song IDs sourced from the second playlist only (not in the primary). */
    val secondOnlySongIds: Set<String>,
) {
    /** Indices after [finishedIndex] of second-playlist-only tracks that go beyond the counts allowed by [limits]. */
    fun removals(queue: List<Track>, finishedIndex: Int, limits: PlayLimits = PlayLimits()): List<Int> {
        val removals = mutableListOf<Int>()
        // A finishedIndex of -1 or lower scans from 0.
        val start = maxOf(finishedIndex + 1, 0)
        if (start >= queue.size) return removals
        val counts = HashMap<String, Int>()
        for (i in start until queue.size) {
            val track = queue[i]
            if (track.id in secondOnlySongIds) {
                val seen = counts[track.id] ?: 0
                // Within this id, the first countOf(id) occurrences after start are kept and every
                // later one is removed. If countOf gives 1 and the id sits at 3 and 5, only 5 is
                // returned.
                if (seen < limits.countOf(track.id)) counts[track.id] = seen + 1
                else removals.add(i)
            }
        }
        return removals
    }

    /** Whether the queue still holds any second-playlist-only track. */
    fun isHeld(queue: List<Track>): Boolean = queue.any { it.id in secondOnlySongIds }

    data class Mixed(
        /** Interleaved queue, alternating primary and second-only tracks. */
        val tracks: List<Track>,
        /** Non-null only when both kinds are present. */
        val mix: PlaylistMix?,
    )

    data class Stripped(val queue: List<Track>, val originalQueue: List<Track>)

    companion object {
        /** Stop-mix label. */
        const val STOP = "Stop mix"
        const val MENU_TITLE = "Mix with Playlist…"
        const val SHEET_TITLE = "Mix with Playlist"
        const val NO_OTHER_PLAYLISTS = "No other playlists to mix with."
        const val UNREADABLE = "Some playlists could not be read."
        fun mixedLabel(name: String): String = "Mixed with $name"

        /** Pure interleave; mix non-null only when both kinds are present. */
        fun mixTracks(
            primary: List<Track>, secondary: List<Track>, secondName: String,
            shuffle: Boolean = false, random: Random = Random.Default,
        ): Mixed {
            val primaryIds = primary.mapTo(HashSet()) { it.id }
            // Secondary tracks already in primary are dropped, but repeats within secondary stay.
            val secondOnly = secondary.filterNot { it.id in primaryIds }
            val prim = if (shuffle) primary.shuffled(random) else primary
            val sec = if (shuffle) secondOnly.shuffled(random) else secondOnly

            val interleaved = ArrayList<Track>(prim.size + sec.size)
            // Primary leads at each step and the longer list's tail runs on alone. For example, 3
            // primary and 1 second-only give p0, s0, p1, p2.
            for (i in 0 until maxOf(prim.size, sec.size)) {
                if (i < prim.size) interleaved.add(prim[i])
                if (i < sec.size) interleaved.add(sec[i])
            }

            val mix = if (prim.isNotEmpty() && sec.isNotEmpty()) {
                PlaylistMix(secondName, sec.mapTo(LinkedHashSet()) { it.id })
            } else {
                null
            }

            return Mixed(interleaved, mix)
        }

        /** Drop [removedIndices] from [queue] and as many matching tracks, from the end, from [originalQueue]. */
        fun stripRemovedTracks(
            queue: List<Track>, originalQueue: List<Track>, removedIndices: List<Int>,
        ): Stripped {
            val drop = removedIndices.toSet()
            val newQueue = queue.filterIndexed { i, _ -> i !in drop }
            if (originalQueue.isEmpty()) return Stripped(newQueue, originalQueue)

            val toRemove = HashMap<String, Int>()
            // Counts how many copies of each id leave the queue, so duplicate indices count once
            // and indices past the end are skipped. For example, removing one "a" from an original
            // queue of [a, b, a] gives [a, b], because the copies nearest the end go first.
            for (i in drop) queue.getOrNull(i)?.id?.let { toRemove[it] = (toRemove[it] ?: 0) + 1 }
            val keptReversed = ArrayList<Track>()
            for (track in originalQueue.asReversed()) {
                val budget = toRemove[track.id] ?: 0
                if (budget > 0) toRemove[track.id] = budget - 1 else keptReversed.add(track)
            }
            return Stripped(newQueue, keptReversed.asReversed())
        }
    }
}
