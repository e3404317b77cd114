package app.renlevo.android.model

/**
 * De-duplicates [Track] lists by id.
 *
 * Keeps the first occurrence of each id and preserves source order.
 */
object TrackDeduper {
    /**
     * Later tracks that share an id are dropped even if their other fields differ.
     */
    fun distinctById(tracks: List<Track>): List<Track> = tracks.distinctBy { it.id }
}
