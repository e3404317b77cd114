package app.renlevo.desktop.scenes

/** Maps a list index to the transformed item at that index. */
class IndexedListMapper2(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws; transform runs again on every call.
     */
    override fun invoke(index: Int): Any? = transform(items[index])
}
