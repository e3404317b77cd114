package app.renlevo.android.model

/** Counts how often each track id occurs in the lists passed to [countTracks]. */
class TrackCounter {
    private val counts = HashMap<String, Int>()

    fun countTracks(tracks: List<Track>) {
        // Counts add up across calls until clear(); duplicates within one list each count.
        tracks.forEach { counts[it.id] = (counts[it.id] ?: 0) + 1 }
    }

    fun clear() = counts.clear()

    /** Count for [id]; unknown ids return 0. */
    fun countOf(id: String): Int = counts[id] ?: 0
}
