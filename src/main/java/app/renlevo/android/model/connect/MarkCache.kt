/*
 * Keeps the latest rating and star per item id and a per-id count of pending requests. While any
 * request for an id is pending, canRate and canStar allow every mark and updateMarks stores but
 * reports no change; otherwise only differing marks count. The star cache is separate, bounded,
 * and clear leaves it intact.
 */
package app.renlevo.android.model.connect

class MarkCache {
    data class Marks(val rating: Int? = null, val starred: Boolean? = null)

    private val marksById = HashMap<String, Marks>()
    private val countsById = HashMap<String, Int>()
    private val starredById = HashMap<String, Boolean>()

    /**
     * Stores the new marks for [id] and returns those that changed,
     * reported only while no request for [id] is in flight.
     */
    fun updateMarks(rating: Int?, starred: Boolean?, id: String): Marks {
        val current = marksById[id] ?: Marks()
        var nextRating = current.rating
        var nextStarred = current.starred
        var affectedRating: Int? = null
        var affectedStarred: Boolean? = null
        /**
         * Example: stored rating 3, incoming 4 with one pending request: 4 is stored, and the
         * result is Marks(null, null).
         */
        val noInFlight = (countsById[id] ?: 0) == 0

        if (rating != null && rating != current.rating) {
            nextRating = rating
            if (noInFlight) affectedRating = rating
        }
        if (starred != null && starred != current.starred) {
            nextStarred = starred
            if (noInFlight) affectedStarred = starred
        }
        marksById[id] = Marks(nextRating, nextStarred)
        return Marks(affectedRating, affectedStarred)
    }

    fun canRate(rating: Int, id: String): Boolean {
        if ((countsById[id] ?: 0) > 0) return true
        return marksById[id]?.rating != rating
    }

    fun canStar(starred: Boolean, id: String): Boolean {
        if ((countsById[id] ?: 0) > 0) return true
        return marksById[id]?.starred != starred
    }

    fun incrementCount(id: String) {
        countsById[id] = (countsById[id] ?: 0) + 1
    }

    fun decrementCount(id: String) {
        // A missing entry counts as 1, so an unmatched decrement removes the id instead of going
        // negative.
        val next = (countsById[id] ?: 1) - 1
        if (next > 0) countsById[id] = next else countsById.remove(id)
    }

    fun clear() {
        marksById.clear()
        countsById.clear()
    }

    fun cacheStar(starred: Boolean, id: String) {
        starredById[id] = starred
        // Past 2000 entries everything is dropped except the entry just written.
        if (starredById.size > 2000) {
            starredById.clear()
            starredById[id] = starred
        }
    }

    fun getCachedStar(id: String): Boolean? = starredById[id]

    fun clearStarCache() {
        starredById.clear()
    }
}
