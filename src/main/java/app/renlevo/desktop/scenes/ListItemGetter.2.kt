package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** Content type for each list item: none, though the item is still looked up. */
private class ListItemGetter(private val items: List<Track>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items, though the value is dropped.
        items[index]
        return null
    }
}
