package app.renlevo.desktop.scenes

/** Item content type for a lazy list: reads the item at the index and always yields null. */
class ListItemKeyLambda(
    private val items: List<Any?>,
) {
    operator fun invoke(index: Int): Any? {
        // The read still throws for an out-of-range index.
        items[index]
        return null
    }
}
