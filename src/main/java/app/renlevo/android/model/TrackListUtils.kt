/*
 * Trims track lists to a length set by autoplay, flags lists over five, and keeps the first track
 * for each ID.
 */
package app.renlevo.android.model

/**
 * Track-Listen: Limits und Duplikat-Filter.
 */
object TrackListUtils {

    /**
     * With autoplay the cap is ten tracks, otherwise five; a shorter list comes back whole.
     */
    fun limitTracks(tracks: List<Track>, autoplay: Boolean): List<Track> =
        tracks.take(if (autoplay) 10 else 5)

    fun exceedsLimit(tracks: List<Track>): Boolean = tracks.size > 5

    fun distinctById(tracks: List<Track>): List<Track> =
        tracks.distinctBy { it.id }
}
