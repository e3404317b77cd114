/*
 * Looks up the list element at index with get and returns its transformed value.
 */
package app.renlevo.desktop.scenes

class ListItemGetterCopy(
    private val transform: Function1<Any?, Any?>,
    private val list: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return transform(list.get(index))
    }

}
