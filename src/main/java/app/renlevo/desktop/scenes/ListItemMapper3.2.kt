package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

// Applies an item mapper to the list element at the given index.
class ListItemMapper3<out T>(private val mapper: Function1<Any?, T>, private val items: List<Album?>) : Function1<Int, T?> {

    /**
     * Items may be null; the mapper receives them unchanged and must accept null.
     */
    override fun invoke(idx: Int): T? {
        return mapper(items[idx])
    }
}
