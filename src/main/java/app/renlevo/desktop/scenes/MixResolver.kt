package app.renlevo.desktop.scenes

import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Track

/**
 * What an artist's song rows ([ArtistTrackRowContent]) read beside the song: its star, Play Next, whether it is in
 * the play queue (and taking it out), and its plays.
 */
class MixResolver(
    private val stars: FavoriteIds,
    private val playNext: ((Track) -> Unit)?,
    private val queued: Set<String>,
    private val removeFromQueue: ((Track) -> Unit)?,
    private val counts: Map<String, Int>,
) {
    fun interface Starred {
        fun isStarred(id: String, default: Boolean): Boolean
    }

    fun starredStates() = Starred(stars::isFavorite)
    fun playNextAction() = playNext
    fun isPlayNextEnabled() = playNext != null
    fun queuedTrackIds() = queued
    fun removeFromQueueAction() = removeFromQueue
    fun playCounts() = counts
}
