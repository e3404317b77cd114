package app.renlevo.android.model

internal object TrackSelector {
    fun pickTrackAt(
        tracks: List<Track>,
        index: Int,
        selectedIds: Set<String>,
        excludedIds: Set<String>,
        position: Int
    ): Track? {
        // The last index is never picked, because a following track must exist.
        if (index !in tracks.indices || index + 1 >= tracks.size) return null
        if (position != 0) return null
        val track = tracks[index]
        if (track.id in selectedIds || track.id in excludedIds) return null
        if (tracks[index + 1].id in selectedIds) return null
        var scanned = 0
        // This walks the track and the two before it, so indices 0 and 1 always return null. A
        // selected track among the three blocks the pick, and so does an excluded track before it.
        for (scanIndex in index downTo 0) {
            val id = tracks[scanIndex].id
            if (id in selectedIds) return null
            if (scanIndex < index && id in excludedIds) return null
            scanned++
            if (scanned >= 3) return track
        }
        return null
    }

    fun findFirstMatching(
        tracks: List<Track>,
        exclude: List<Track>,
        predicate: (Track) -> Boolean
    ): Track? {
        val excludeIds = exclude.mapTo(hashSetOf()) { it.id }
        // Tracks with an empty id never match.
        return tracks.firstOrNull { it.id.isNotEmpty() && it.id !in excludeIds && predicate(it) }
    }

    /**
     * This keeps the first countOf(id) occurrences after afterIndex and returns the indices of
     * later ones. With countOf = 1 and the id at 4 and 7, it returns [7].
     */
    fun findExcessIndices(
        tracks: List<Track>,
        afterIndex: Int,
        ids: Set<String>,
        counter: TrackCounter
    ): List<Int> {
        val start = maxOf(afterIndex + 1, 0)
        if (start >= tracks.size || ids.isEmpty()) return emptyList()
        val indices = mutableListOf<Int>()
        val seen = hashMapOf<String, Int>()
        for (index in start until tracks.size) {
            val id = tracks[index].id
            if (id !in ids) continue
            val count = seen[id] ?: 0
            if (count < counter.countOf(id)) {
                seen[id] = count + 1
            } else {
                indices += index
            }
        }
        return indices
    }
}
