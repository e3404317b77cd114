/*
 * Turns an index into typeOf applied to that list item; indexes out of range throw.
 */
package app.renlevo.desktop.scenes

internal class ItemContentTypeAt(
    private val typeOf: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeOf(items[index])
}
