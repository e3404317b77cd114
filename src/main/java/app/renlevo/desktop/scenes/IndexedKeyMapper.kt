/*
 * Looks up items[index] and passes both the index and that item to keyOf.
 */
package app.renlevo.desktop.scenes

class IndexedKeyMapper(
    private val keyOf: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keyOf(index, items[index])
}
