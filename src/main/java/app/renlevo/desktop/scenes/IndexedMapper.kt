package app.renlevo.desktop.scenes

/** Maps a list index to [mapper] applied to the item at that index. */
class IndexedMapper(
    private val mapper: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; null items reach mapper as null.
     */
    override fun invoke(i: Int): Any? = mapper(items[i])
}
