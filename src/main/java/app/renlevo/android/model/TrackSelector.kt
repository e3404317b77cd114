/*
 * Helper functions that pick tracks and reorder a play queue. pickTrackAt accepts a candidate only
 * if its neighbours and the two tracks before it pass id checks. findFirstMatching and
 * findExcessIndices search by track id. arrangeQueue builds a shuffled queue. It either shuffles
 * everything except the current track, or keeps works together using groupByWork: the current
 * track's group goes first and the other groups are shuffled as whole units. Both paths end with
 * DuplicateFilter.removeNearDuplicates.
 */
package app.renlevo.android.model

internal object TrackSelector {
    fun pickTrackAt(
        tracks: List<Track>,
        index: Int,
        selectedIds: Set<String>,
        excludedIds: Set<String>,
        position: Int
    ): Track? {
        // The index needs a following track, so the last index never qualifies.
        if (index !in tracks.indices || index + 1 >= tracks.size) return null
        if (position != 0) return null
        val track = tracks[index]
        if (track.id in selectedIds || track.id in excludedIds) return null
        // The candidate is rejected if the track right after it is already selected.
        if (tracks[index + 1].id in selectedIds) return null
        var scanned = 0
        // The scan walks backward from the candidate itself and succeeds after three clean tracks.
        // So the index must be at least 2, and index 1 scans only two tracks before falling
        // through to null.
        for (scanIndex in index downTo 0) {
            val id = tracks[scanIndex].id
            if (id in selectedIds) return null
            // The candidate's own exclusion was already checked above, so only earlier tracks are
            // tested here.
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
        // Tracks with an empty id are never returned.
        return tracks.firstOrNull { it.id.isNotEmpty() && it.id !in excludeIds && predicate(it) }
    }

    fun findExcessIndices(
        tracks: List<Track>,
        afterIndex: Int,
        ids: Set<String>,
        counter: TrackCounter
    ): List<Int> {
        // A negative afterIndex is clamped so the scan starts at index 0.
        val start = maxOf(afterIndex + 1, 0)
        if (start >= tracks.size || ids.isEmpty()) return emptyList()
        val indices = mutableListOf<Int>()
        val seen = hashMapOf<String, Int>()
        for (index in start until tracks.size) {
            val id = tracks[index].id
            if (id !in ids) continue
            val count = seen[id] ?: 0
            // The first countOf(id) occurrences after the start are kept and every later one is
            // reported. For example, with a count of 1 and the id at indices 4, 7 and 9, the
            // result is [7, 9].
            if (count < counter.countOf(id)) {
                seen[id] = count + 1
            } else {
                indices += index
            }
        }
        return indices
    }

    fun arrangeQueue(
        queue: List<Track>,
        currentIndex: Int,
        shuffleAfterCurrentGroup: Boolean,
        shuffleGroups: (List<List<Track>>) -> List<List<Track>> = { groups -> groups.shuffled() },
    ): List<Track> {
        // An out-of-range index returns the queue unchanged and skips duplicate filtering.
        if (currentIndex !in queue.indices) return queue
        if (!shuffleAfterCurrentGroup) {
            return DuplicateFilter.removeNearDuplicates(shuffleOthers(queue, currentIndex))
        }

        val groups = groupByWork(queue)
        // If no work has more than one track, grouping would change nothing, so a plain shuffle is
        // used.
        if (groups.none { it.size > 1 }) {
            return DuplicateFilter.removeNearDuplicates(shuffleOthers(queue, currentIndex))
        }
        val currentTrack = queue[currentIndex]
        var currentFirstGroup = emptyList<Track>()
        val otherGroups = mutableListOf<List<Track>>()
        groups.forEach { group ->
            val startIndex = group.indexOfFirst { it.id == currentTrack.id }
            if (startIndex >= 0) {
                // The current track's group is rotated so that it starts at the current track. For
                // example, [A, B, C] with B current becomes [B, C, A].
                currentFirstGroup = group.drop(startIndex) + group.take(startIndex)
            } else {
                otherGroups += group
            }
        }
        // The order inside each group is kept, and only the order of the groups is shuffled, by
        // the injected shuffleGroups.
        val arranged = currentFirstGroup + shuffleGroups(otherGroups).flatten()
        return DuplicateFilter.removeNearDuplicates(arranged)
    }

    /** Keeps the selected track first and shuffles all the other tracks. */
    fun shuffleOthers(queue: List<Track>, currentIndex: Int): List<Track> {
        if (currentIndex !in queue.indices) return queue
        return listOf(queue[currentIndex]) + queue.filterIndexed { index, _ -> index != currentIndex }.shuffled()
    }

    /**
     * Splits the queue into groups: tracks of a work that occurs at least twice are kept together
     * at the position of the work's first track, all other tracks form single-track groups.
     */
    fun groupByWork(queue: List<Track>): List<List<Track>> {
        // Without a work name, colon or comma in any title, each track becomes its own group and
        // work resolution is skipped.
        val hasWorkStructure = queue.any {
            !it.workName.isNullOrBlank() || it.title.contains(':') || it.title.contains(',')
        }
        if (!hasWorkStructure) return queue.map { listOf(it) }

        val resolved = queue.map(WorkGrouper::resolveWorkAndMovement)
        val workCounts = resolved.mapNotNull { it.first }.groupingBy { it }.eachCount()
        val groupedByWork = mutableMapOf<String, MutableList<Pair<Track, Int?>>>()
        val standalone = mutableListOf<Track>()
        // This records output order: a work key at its first appearance, or null with an index
        // into the standalone list.
        val placed = mutableListOf<Pair<String?, Int>>()

        queue.forEachIndexed { index, track ->
            val work = resolved[index].first
            val movement = resolved[index].second
            // A work that resolves for only one track is treated as a standalone track.
            if (work != null && (workCounts[work] ?: 0) >= 2) {
                if (work !in groupedByWork) {
                    groupedByWork[work] = mutableListOf()
                    placed += work to 0
                }
                groupedByWork.getValue(work) += track to movement
                return@forEachIndexed
            }
            placed += null to standalone.size
            standalone += track
        }
        return placed.mapNotNull { (work, position) ->
            if (work == null) {
                listOf(standalone[position])
            } else {
                // Each work group is handed with its movements to WorkGrouper.sortByMovement, and
                // the result becomes that group's track order.
                groupedByWork[work]?.let { WorkGrouper.sortByMovement(it) }
            }
        }
    }
}
