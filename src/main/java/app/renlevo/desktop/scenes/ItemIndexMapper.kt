package app.renlevo.desktop.scenes

/**
 * Maps a LazyColumn item index to the result of `transform` applied to that
 * index and the backing list's item at it.
 */
class ItemIndexMapper<T>(
    private val transform: (Int, T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before transform runs.
     */
    override fun invoke(index: Int): Any? = transform(index, items[index])
}
