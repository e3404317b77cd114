/*
 * Holds a jukebox status snapshot; the default currentIndex of -1 means no current entry, which
 * hasCurrent reports.
 */
package app.renlevo.android.model

/** Jukebox playback status. */
data class JukeboxStatus(
    val currentIndex: Int = -1,
    val playing: Boolean = false,
    val gain: Float = 0f,
    val positionSeconds: Int = 0,
    val entries: List<Track> = emptyList(),
) {
    val hasCurrent: Boolean get() = currentIndex >= 0
}
