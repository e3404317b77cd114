package app.renlevo.android.model

/** Edits of lists whose items carry an id, by that id. */
object IdLists {
    /** [items] without the ones whose id is [id]. */
    fun <T, K> removeById(items: List<T>, id: K, idOf: (T) -> K): List<T> = items.filter { idOf(it) != id }

    /** [items] with the ones whose id is [id] replaced by [replacement], in place. */
    fun <T, K> replaceById(items: List<T>, id: K, idOf: (T) -> K, replacement: T): List<T> =
        items.map { if (idOf(it) == id) replacement else it }
}
