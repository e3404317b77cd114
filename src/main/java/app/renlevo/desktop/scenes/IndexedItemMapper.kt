/*
 * An index function that returns transform(list[i]); indices outside the list throw.
 */
package app.renlevo.desktop.scenes

class IndexedItemMapper(private val transform: (Any?) -> Any?, private val list: List<Any?>) : (Int) -> Any? {
    public fun mapIndex(i: Int): Any? {
        return this.transform.invoke(list.get(i))
    }

    override fun invoke(i: Int): Any? {
        return mapIndex(i)
    }
}
