package app.renlevo.android.model

object TrackSelector {
    fun arrangeQueue(
        queue: List<Track>,
        currentIndex: Int,
        shuffleAfterCurrentGroup: Boolean,
        shuffleGroups: (List<List<Track>>) -> List<List<Track>> = { groups -> groups.shuffled() },
    ): List<Track> {
        // An out-of-range index returns the queue unchanged, without shuffling or duplicate
        // removal.
        if (currentIndex !in queue.indices) return queue
        if (!shuffleAfterCurrentGroup) {
            return DuplicateFilter.removeNearDuplicates(shuffleOthers(queue, currentIndex))
        }

        val groups = groupByWork(queue)
        // When no work has two or more tracks, grouping changes nothing, so all other tracks are
        // shuffled individually.
        if (groups.none { it.size > 1 }) {
            return DuplicateFilter.removeNearDuplicates(shuffleOthers(queue, currentIndex))
        }
        val currentTrack = queue[currentIndex]
        var currentFirstGroup = emptyList<Track>()
        val otherGroups = mutableListOf<List<Track>>()
        groups.forEach { group ->
            val startIndex = group.indexOfFirst { it.id == currentTrack.id }
            if (startIndex >= 0) {
                // Rotates the group so the selected track leads it and earlier movements move to
                // its end, e.g. [a, b, c] with b selected becomes [b, c, a].
                currentFirstGroup = group.drop(startIndex) + group.take(startIndex)
            } else {
                otherGroups += group
            }
        }
        // Only the order of the other groups is shuffled; the tracks inside each group keep their
        // order.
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
        val hasWorkStructure = queue.any {
            !it.workName.isNullOrBlank() || it.title.contains(':') || it.title.contains(',')
        }
        // With no work name, colon or comma anywhere, every track forms its own group.
        if (!hasWorkStructure) return queue.map { listOf(it) }

        val resolved = queue.map(WorkGrouper::resolveWorkAndMovement)
        val workCounts = resolved.mapNotNull { it.first }.groupingBy { it }.eachCount()
        val groupedByWork = mutableMapOf<String, MutableList<Pair<Track, Int?>>>()
        val standalone = mutableListOf<Track>()
        val placed = mutableListOf<Pair<String?, Int>>()

        queue.forEachIndexed { index, track ->
            val work = resolved[index].first
            val movement = resolved[index].second
            if (work != null && (workCounts[work] ?: 0) >= 2) {
                if (work !in groupedByWork) {
                    groupedByWork[work] = mutableListOf()
                    // A work takes one slot, at its first track's position; the zero is never
                    // read.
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
                groupedByWork[work]?.let { WorkGrouper.orderByMovement(it) }
            }
        }
    }
}
