package app.renlevo.android.model

/** Pure helpers for shelf partitioning and similar-grid tiles. */
object ShelfBuilder {
    data class Shelf<T>(val shown: List<T>, val hiddenCount: Int)
    data class SimilarTiles<T>(val inLibrary: List<T>, val notInLibrary: List<T>)

    /** Partitions [items] into hidden and visible items, optionally showing all hidden items. */
    fun <T> buildShelf(items: List<T>, predicate: (T) -> Boolean, hideEnabled: Boolean, showAll: Boolean): Shelf<T> {
        /**
         * With hiding off, the count is 0 even if items match the predicate.
         */
        if (!hideEnabled) return Shelf(items, 0)
        val hidden = items.count(predicate)
        /**
         * Shows everything but still reports the hidden count.
         */
        if (showAll) return Shelf(items, hidden)
        val shown = items.filterNot(predicate)
        return Shelf(shown, hidden)
    }

    /** Builds similar-grid tiles; with [omitNotInLibrary], off-library tiles are omitted. */
    fun <T> buildSimilarTiles(
        inLibrary: List<T>,
        notInLibrary: List<T>,
        omitNotInLibrary: Boolean,
    ): SimilarTiles<T> = if (omitNotInLibrary) {
        SimilarTiles(inLibrary = inLibrary, notInLibrary = emptyList())
    } else {
        SimilarTiles(inLibrary = inLibrary, notInLibrary = notInLibrary)
    }

    /**
     * True only when items are hidden and not revealed by showAll.
     */
    fun hasHiddenItems(count: Int, showAll: Boolean): Boolean = count > 0 && !showAll
}
