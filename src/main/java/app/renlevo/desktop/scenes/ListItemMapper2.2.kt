package app.renlevo.desktop.scenes

// Applies an item mapper to the list element at the given index.
class ListItemMapper2<out T>(private val mapper: Function1<Any?, T>, private val items: List<Any?>) : Function1<Int, T?> {

    /**
     * Same lookup as ListItemMapper, but the result type is widened to nullable.
     */
    override fun invoke(idx: Int): T? {
        return mapper(items[idx])
    }
}
