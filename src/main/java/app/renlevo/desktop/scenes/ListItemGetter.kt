/*
 * Returns transform applied to the list element at index; out-of-range indexes throw.
 */
package app.renlevo.desktop.scenes

class ListItemGetter(
    private val transform: Function1<Any?, Any?>,
    private val list: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return transform(list[index])
    }

}
