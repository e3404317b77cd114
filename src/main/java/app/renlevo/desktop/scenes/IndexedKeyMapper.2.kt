package app.renlevo.desktop.scenes

class IndexedKeyMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Applies mapper to items[index]; an out-of-range index throws before mapper runs.
     */
    override fun invoke(index: Int): Any? = mapper(items[index])
}
