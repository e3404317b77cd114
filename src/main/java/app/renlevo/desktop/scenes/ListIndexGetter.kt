package app.renlevo.desktop.scenes

/**
 * Maps a list index to [transform] applied to the item at that index.
 */
class ListIndexGetter(private val transform: (Any?) -> Any?,
                 private val items: List<Any?>) : (Int) -> Any? {

    /**
     * Throws IndexOutOfBoundsException when idx is outside 0 until items.size.
     */
    override fun invoke(idx: Int): Any? {
        return transform(items[idx])
    }

}
