package app.renlevo.desktop.scenes

/**
 * Content-type lookup for indexed lazy-list items: reads the item at the
 * index and yields no content type.
 */
class TrackIndexReader(private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(idx: Int): Any? {
        // Indexing still throws for an out-of-range index; the element itself is discarded.
        items[idx]
        return null
    }
}
