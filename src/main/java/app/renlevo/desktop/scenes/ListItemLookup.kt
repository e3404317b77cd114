/*
 * Exposes a list as an index function returning each element after the mapper transforms it.
 */
package app.renlevo.desktop.scenes

class ListItemLookup(private val mapper: (Any?) -> Any?, private val list: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemAt(index)
    /**
     * An out-of-range index throws from list access before the mapper runs.
     */
    fun itemAt(index: Int): Any? = mapper(list[index])
}
