package app.renlevo.desktop.scenes

// Content type lookup for list items: reads the item at the index, every item uses the null content type.
class ItemAccessor(private val items: List<Any?>) {
    /**
     * An out-of-range index still throws before null is returned.
     */
    operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
