/*
 * Turns an index into keyOf applied to that list item; indexes out of range throw.
 */
package app.renlevo.desktop.scenes

internal class ItemKeyAt(
    private val keyOf: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keyOf(items[index])
}
