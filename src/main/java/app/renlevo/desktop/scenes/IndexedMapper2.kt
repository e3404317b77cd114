/*
 * Applies transform to items[index]; an out-of-range index throws from the list.
 */
package app.renlevo.desktop.scenes

class IndexedMapper2(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
