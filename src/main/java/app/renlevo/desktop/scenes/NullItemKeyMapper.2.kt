package app.renlevo.desktop.scenes

class NullItemKeyMapper(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Reads the item, then reports no content type for it.
    override fun invoke(index: Int): Any? {
        // Kept so an out-of-range index still throws before null is returned.
        items[index]
        return null
    }
}
