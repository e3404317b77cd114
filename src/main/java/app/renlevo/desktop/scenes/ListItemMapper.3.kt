package app.renlevo.desktop.scenes

// Applies the transform to the item at the given index.
class ListItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside items throws before the transform is called.
     */
    override fun invoke(index: Int): Any? = transform(items[index])
}
