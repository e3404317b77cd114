package app.renlevo.android.model

/**
 * Keeps the prefix `list[0, index)` untouched and pushes the rest through a reorder
 * [transform]. The transform owns its own invariants (no duplicates, no loss); this helper only
 * owns WHERE the list is cut.
 */
object TrackListSplitter {

    /**
     * [list] with its suffix starting at [index] passed through [transform], the part before the
     * index untouched. [index] is clamped into range; an empty [list] is returned as-is.
     */
    fun applyFromIndex(
        list: List<Track>,
        index: Int,
        transform: (suffix: List<Track>, startIndex: Int) -> List<Track>,
    ): List<Track> {
        if (list.isEmpty()) return list
        // The upper bound is size - 1, so the suffix is never empty: size 5 with index 9 keeps 4
        // tracks and transforms the last one.
        val safe = index.coerceIn(0, list.size - 1)
        return list.subList(0, safe) + transform(list.subList(safe, list.size), 0)
    }
}
