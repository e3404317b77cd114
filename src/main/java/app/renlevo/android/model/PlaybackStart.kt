package app.renlevo.android.model

/**
 * Where playback starts when a song is tapped in a track list: the picked song moves to the front of
 * [shuffled] and the rest keep their order. Null for an empty list.
 */
object PlaybackStart {
    /** The tracks to queue, the index to start from (if any), and whether it came from a row tap. */
    data class Start<T>(val tracks: List<T>, val pickedIndex: Int?, val isRowTap: Boolean)

    fun <T> startFrom(shuffled: List<T>, pickedIndex: Int? = null): Start<T>? {
        if (shuffled.isEmpty()) return null
        /**
         * An out-of-range index is ignored, and the list plays as given with no start index. A
         * valid pick is moved to index 0.
         */
        if (pickedIndex != null && pickedIndex in shuffled.indices) {
            return Start(ShufflePage(shuffled).moveToFront(pickedIndex), 0, isRowTap = true)
        }
        return Start(shuffled, null, isRowTap = false)
    }
}
