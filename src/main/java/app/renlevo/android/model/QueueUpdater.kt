/*
 * Decides how a new track list should reach a player, then applies that decision through the
 * QueuePlayer interface. applyQueueUpdate reads the player's current track id and active-track
 * flag and passes them, along with the caller's playback flag, to decideAction. It then makes the
 * player calls for the chosen action and returns that action. An empty list produces Nothing and
 * calls no player method.
 */
package app.renlevo.android.model

object QueueUpdater {

    sealed interface QueueAction {
        data class ReplaceQueue(val path: List<Track>) : QueueAction
        data class KeepPlaying(val upNext: List<Track>) : QueueAction
        data object Nothing : QueueAction
    }

    fun decideAction(
        tracks: List<Track>,
        isPlaybackActive: Boolean,
        currentTrackId: String?,
        hasActiveTrack: Boolean,
    ): QueueAction {
        val firstTrack = tracks.firstOrNull() ?: return QueueAction.Nothing

        // Keep the current track playing when the new path starts with it;
        // the rest of the path becomes the up-next queue.
        if (isPlaybackActive && hasActiveTrack && currentTrackId != null && firstTrack.id == currentTrackId) {
            // Example: with current id x and tracks [x, y, z], the result is KeepPlaying([y, z]).
            // If any of the four checks fails, ReplaceQueue takes the whole list, including a
            // first track equal to the current one.
            return QueueAction.KeepPlaying(tracks.drop(1))
        }

        return QueueAction.ReplaceQueue(tracks)
    }

    fun applyQueueUpdate(
        player: QueuePlayer,
        tracks: List<Track>,
        isPlaybackActive: Boolean,
    ): QueueAction {
        val action = decideAction(
            tracks = tracks,
            isPlaybackActive = isPlaybackActive,
            currentTrackId = player.currentTrackId,
            hasActiveTrack = player.hasActiveTrack,
        )
        when (action) {
            is QueueAction.ReplaceQueue -> {
                player.replaceQueue(action.path)
            }
            is QueueAction.KeepPlaying -> {
                // The current track keeps playing while the up-next tracks are appended.
                val trimmed = player.trimQueue(action.upNext)
                // Only the tracks returned by trimQueue are appended. When that result is empty,
                // appendToQueue is skipped, but notifyQueueChanged still runs.
                if (trimmed.isNotEmpty()) player.appendToQueue(trimmed)
                // This reads the player's flag, not the caller's isPlaybackActive argument.
                if (!player.isPlaybackActive) player.startPlayback()
                player.notifyQueueChanged()
            }
            is QueueAction.Nothing -> {}
        }
        return action
    }

    interface QueuePlayer {
        val currentTrackId: String?
        val hasActiveTrack: Boolean
        val isPlaybackActive: Boolean

        fun trimQueue(tracks: List<Track>): List<Track>
        fun appendToQueue(tracks: List<Track>)
        fun replaceQueue(tracks: List<Track>)
        fun stopPlayer()
        fun clearPlayback()
        fun resetTimeline()
        fun startPlayback()
        fun notifyQueueChanged()
    }
}
