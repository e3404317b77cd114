/*
 * Serves as an index function returning transform of items at that index; bad indexes throw.
 */
package app.renlevo.desktop.scenes

internal class IndexedListMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapAt(index)

    private fun mapAt(index: Int) = transform(items[index])
}
