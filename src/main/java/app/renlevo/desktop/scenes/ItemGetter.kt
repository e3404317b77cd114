package app.renlevo.desktop.scenes

class ItemGetter(private val items: List<Any?>) : (Int) -> Any? {
    // Reads the item so the index is bounds-checked; all items share one content type.
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here instead of returning null.
        items[index]
        return null
    }
}
