package app.renlevo.desktop.scenes

// Applies an item mapper to the list element at the given index.
class ListItemMapper4<out T>(private val mapper: Function1<Any?, T>, private val items: List<Any?>) : Function1<Int, T?> {

    /**
     * An index outside items throws before the mapper is called.
     */
    override fun invoke(idx: Int): T? {
        return mapper(items[idx])
    }
}
