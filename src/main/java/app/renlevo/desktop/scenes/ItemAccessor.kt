package app.renlevo.desktop.scenes

// Content type of a lazy list item: touches the item and gives every item the same null type.
class ItemAccessor(
    private val list: List<*>,
) : (Int) -> Any? {
    fun getItem(index: Int): Any? {
        // Indexing throws for an out-of-range index, so a bad index fails here.
        list[index]
        return null
    }

    override fun invoke(p1: Int): Any? =
        getItem(p1)
}
