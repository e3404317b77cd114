package app.renlevo.android.model

/** A playable queue: its tracks plus the index to start at. */
data class CollectionQueue(val tracks: List<Track>, val startIndex: Int) {
    /**
     * True when there are no tracks, whatever startIndex holds.
     */
    val isEmpty get() = tracks.isEmpty()
}
