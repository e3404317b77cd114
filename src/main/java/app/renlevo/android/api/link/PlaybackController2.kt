package app.renlevo.android.api.link

import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RepeatMode2
import app.renlevo.android.model.Track
import app.renlevo.android.model.connect.ItemMark
import app.renlevo.android.model.json.SendToPayload

interface PlaybackController2 {
    data class Snapshot(
        val tracks: List<Track>,
        val index: Int,
        val playing: Boolean,
        val positionMs: Long,
        val durationMs: Long,
        val shuffle: Boolean,
        val repeatMode: RepeatMode2,
        val volume: Int,
        val radio: Boolean,
        val rating: Int? = null,
        val starred: Boolean? = null,
        val stationId: String? = null,
        val stationName: String? = null,
    )

    suspend fun getSnapshot(): Snapshot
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
    suspend fun setRepeatMode(mode: RepeatMode2)
    suspend fun setQueue(tracks: List<Track>, autoPlay: Boolean)
    suspend fun removeAt(index: Int)
    suspend fun moveTrack(from: Int, to: Int)
    suspend fun loadTrack(id: String): Track
    suspend fun reportPosition(payload: SendToPayload, positionMs: Long): Boolean
    suspend fun reset() {
        pause()
    }

    suspend fun canHandle(item: ItemMark): Boolean = false

    suspend fun canPlayRadio(station: RadioStation): Boolean = false
}
