/*
 * Defines what a Connect session drives on this device: one snapshot read of queue, position and
 * modes, plus suspend commands for playback and queue changes. Implementations must supply every
 * member except reset, canHandle and canPlayRadio, which have defaults.
 */
package app.renlevo.android.api.link

import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.connect.ItemMark
import app.renlevo.android.model.json.SendToPayload

interface ConnectPlayback {
    /**
     * The fields after isRadio default to null, so an implementation may leave them unset.
     */
    data class PlaybackSnapshot(
        val queue: List<Track>,
        val index: Int,
        val isPlaying: Boolean,
        val positionMs: Long,
        val durationMs: Long,
        val shuffle: Boolean,
        val repeat: RepeatMode,
        val volume: Int,
        val isRadio: Boolean,
        /** The current track's rating. */
        val currentTrackIndex: Int? = null,
        val currentIsFavorite: Boolean? = null,
        val currentStationId: String? = null,
        val currentStationName: String? = null,
    )

    suspend fun getSnapshot(): PlaybackSnapshot
    suspend fun skipNext()
    suspend fun skipPrevious()
    suspend fun play()
    suspend fun pause()
    suspend fun stop()
    suspend fun release()
    suspend fun seekTo(positionMs: Long)
    suspend fun setVolume(volume: Int)
    suspend fun setIndex(index: Int)
    suspend fun setShuffle(shuffle: Boolean)
    suspend fun setRepeatMode(mode: RepeatMode)
    suspend fun setQueue(tracks: List<Track>, autoPlay: Boolean)
    suspend fun removeAt(index: Int)
    suspend fun moveTrack(from: Int, to: Int)
    suspend fun loadTrack(id: String): Track?
    suspend fun reportPosition(payload: SendToPayload, positionMs: Long): Boolean
    /**
     * By default a reset is just a pause; an implementation that needs more overrides it.
     */
    suspend fun reset() {
        pause()
    }

    /**
     * Defaults to false, so without an override every item and station is declined.
     */
    suspend fun canHandle(item: ItemMark): Boolean = false

    suspend fun canPlayRadio(station: RadioStation): Boolean = false
}
