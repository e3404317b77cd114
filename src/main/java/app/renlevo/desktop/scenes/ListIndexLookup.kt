package app.renlevo.desktop.scenes

/**
 * Maps a list index to [transform] applied to the item at that index.
 */
class ListIndexLookup(private val transform: (Any?) -> Any?,
                                 private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when listIndex is outside 0 until items.size.
     */
    override fun invoke(listIndex: Int): Any? =
        transform(items[listIndex])
}
