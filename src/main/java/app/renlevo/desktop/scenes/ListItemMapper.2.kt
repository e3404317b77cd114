package app.renlevo.desktop.scenes

// Applies an item mapper to the list element at the given index.
class ListItemMapper<out T>(private val mapper: Function1<Any?, T>, private val items: List<Any?>) : Function1<Int, T> {

    /**
     * idx must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): T {
        return mapper(items[idx])
    }
}
