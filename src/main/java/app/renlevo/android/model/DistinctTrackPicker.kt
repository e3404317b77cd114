package app.renlevo.android.model

/**
 * Order-preserving "fill without immediate repeats" picker: the first [count] tracks
 * whose id is not in [seenIds] and not already picked in this call.
 */
object DistinctTrackPicker {

    fun pickDistinct(
        candidates: List<Track>,
        seenIds: Set<String>,
        count: Int,
    ): List<Track> {
        if (count <= 0) return emptyList()
        // This is a copy, so the caller's set is left unchanged. Ids seen within this call are
        // added, so the first occurrence of a duplicate wins.
        val taken = seenIds.toMutableSet()
        val out = ArrayList<Track>(minOf(count, candidates.size))
        for (c in candidates) {
            if (taken.add(c.id)) {
                out.add(c)
                if (out.size == count) break
            }
        }
        return out
    }
}
