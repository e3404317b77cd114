package app.renlevo.desktop.scenes

/** Maps a lazy list index to the key of the item at that index. */
class LazyKeyMapper(
    private val keyOf: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be within items, and keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = keyOf(items[index])
}
