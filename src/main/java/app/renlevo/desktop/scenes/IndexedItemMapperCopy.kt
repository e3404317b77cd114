/*
 * Returns mapper(items[index]) for an index; indices beyond the list throw.
 */
package app.renlevo.desktop.scenes

class IndexedItemMapperCopy(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return mapper(items[index])
    }
}
