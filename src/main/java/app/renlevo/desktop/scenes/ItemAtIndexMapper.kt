/*
 * Returns transform applied to items[index], and throws for any index outside items.
 */
package app.renlevo.desktop.scenes

class ItemAtIndexMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
