package app.renlevo.desktop.scenes

// Applies the transform to the item at the given index.
class ListItemTransform(
    private val transform: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Items are read on each call, and an out-of-range index throws before transform runs.
     */
    override fun invoke(index: Int): Any? = transform(items[index])
}
