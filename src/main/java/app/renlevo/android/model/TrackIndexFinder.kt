/*
 * Picks the queue position to resume from, keeping the saved index when it still holds the last
 * track id and otherwise using that id's nearest occurrence.
 */
package app.renlevo.android.model

object TrackIndexFinder {

    fun resolveIndex(queue: SavedPlayQueue): Int {
        if (queue.trackIds.isEmpty()) return 0
        // Clamping keeps a stale or out-of-range saved index usable.
        val saved = queue.index.coerceIn(0, queue.trackIds.size - 1)
        val lastId = queue.lastTrackId ?: return saved
        if (queue.trackIds[saved] == lastId) return saved
        return indexNearest(lastId, queue.trackIds, saved) ?: saved
    }

    fun indexNearest(id: String, ids: List<String>, saved: Int): Int? {
        if (ids.isEmpty()) return null
        val start = saved.coerceIn(0, ids.size - 1)
        // Searches forward from the saved index first, then backward; for ids [a, b, a, c], id a
        // and saved 1, the result is 2.
        for (i in start until ids.size) {
            if (ids[i] == id) return i
        }
        for (i in start - 1 downTo 0) {
            if (ids[i] == id) return i
        }
        return null
    }
}
