package app.renlevo.desktop.scenes

/** Maps a lazy list index to the content type of the item at that index. */
class LazyContentTypeMapper(
    private val contentTypeOf: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must be within items; a null result means no specific content type.
     */
    override fun invoke(index: Int): Any? = contentTypeOf(items[index])
}
