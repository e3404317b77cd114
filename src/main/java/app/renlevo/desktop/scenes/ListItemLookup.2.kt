package app.renlevo.desktop.scenes

class ListItemLookup(
    private val items: List<Any?>,
) {
    // Items carry no content type; the item is still read so a bad index fails.
    fun getItem(index: Int): Any? {
        items[index]
        // Every in-range index yields null.
        return null
    }
}
