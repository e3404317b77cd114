package app.renlevo.desktop.scenes

// Applies the transform to the list item at the given index.
class ItemAtIndexMapperCopy<T>(private val transform: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = transform(items[index])
}
