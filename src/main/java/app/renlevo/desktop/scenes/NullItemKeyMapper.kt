package app.renlevo.desktop.scenes

/** Reads the item at the index and always returns null. */
class NullItemKeyMapper(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup makes an out-of-range index throw instead of returning null.
        items[index]
        return null
    }
}
