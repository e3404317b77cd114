package app.renlevo.desktop.scenes

class IndexedItemMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same lookup as IndexedKeyMapper: mapper sees items[index], which must be in range.
     */
    override fun invoke(index: Int): Any? = mapper(items[index])
}
