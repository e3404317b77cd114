package app.renlevo.desktop.scenes

/** Maps an index to the transform of the list item at that index. */
class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and transform is not called.
     */
    override fun invoke(index: Int): Any? = transform(items[index])
}
