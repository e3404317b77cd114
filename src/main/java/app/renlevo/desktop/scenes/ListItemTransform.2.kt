package app.renlevo.desktop.scenes

internal class ListItemTransform(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Nothing is cached; each call re-reads items[p1] and reapplies transform.
     */
    override fun invoke(p1: Int): Any? = transform(items[p1])
}
