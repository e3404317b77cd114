package app.renlevo.desktop.scenes

internal class ListItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index; transform runs again on every call.
     */
    override fun invoke(p1: Int): Any? = transform(items[p1])
}
