/*
 * Implements ConnectPlayback on top of a PlayerController. Track search, speaker seeking, track
 * index and favorite lookup, and optional item and radio handling are supplied as constructor
 * lambdas. getSnapshot reads the player's state flow and volume flow into a PlaybackSnapshot, but
 * returns a snapshot of constants while playback is remote. Commands call into the player, and
 * some first record a play origin with Analytics.
 */
package app.renlevo.desktop.playback

import app.renlevo.android.api.link.ConnectPlayback
import app.renlevo.android.api.link.ConnectPlayback.PlaybackSnapshot
import app.renlevo.android.model.Analytics
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.connect.ItemMark
import app.renlevo.android.model.json.SendToPayload
import app.renlevo.desktop.player.PlayerController
import kotlin.math.roundToInt

/**
 * Adapts PlayerController to ConnectPlayback. When an optional callback is null, the matching
 * capability reports false.
 */
internal class PlaybackController(
    private val player: PlayerController,
    private val searchTrack: suspend (String) -> Track?,
    private val seekSpeaker: suspend (SendToPayload, Long) -> Boolean,
    private val trackIndex: (Track) -> Int?,
    private val isFavorite: (String) -> Boolean,
    private val canPlayItem: ((ItemMark) -> Boolean)?,
    private val playStation: ((RadioStation) -> Unit)?,
) : ConnectPlayback {
    override suspend fun getSnapshot(): PlaybackSnapshot {
        val s = player.state.value
        // In remote playback, local queue, position and volume are not read. The snapshot is built
        // entirely from literal values.
        if (player.isRemotePlayback()) {
            return PlaybackSnapshot(
                emptyList(), 0, false, 0, 0, false, RepeatMode.OFF, 100, false,
            )
        }
        // getOrNull keeps an out-of-range or negative index from throwing. The track-based fields
        // then come out null.
        val track = s.queue.getOrNull(s.index)
        val radio = s.radio
        // A flow value of 0.734 scales to 73.4 and rounds to 73. A value of 1.2 would give 120 and
        // be clamped to 100.
        val volume = (player.volumeFlow.value * 100f).roundToInt().coerceIn(0, 100)
        // isRadio is true when a station is set or when the state marks a live stream, even with
        // no station.
        return PlaybackSnapshot(
            queue = s.queue,
            index = s.index,
            isPlaying = s.isPlaying,
            positionMs = player.position,
            durationMs = s.durationMs,
            shuffle = s.shuffleEnabled,
            repeat = s.repeatMode,
            volume = volume,
            isRadio = radio != null || s.isLiveStream,
            currentTrackIndex = track?.let(trackIndex),
            currentIsFavorite = track?.let { isFavorite(it.id) },
            currentStationId = radio?.stationId,
            currentStationName = radio?.stationName,
        )
    }

    override suspend fun canHandle(item: ItemMark): Boolean = canPlayItem?.invoke(item) ?: false

    override suspend fun skipNext() {
        Analytics.markPlayOrigin("connect:play")
        if (!player.state.value.isPlaying) player.togglePlayback()
    }

    override suspend fun skipPrevious() {
        if (player.state.value.isPlaying) player.togglePlayback()
    }

    override suspend fun play() {
        Analytics.markPlayOrigin("connect:toggle")
        player.togglePlayback()
    }

    override suspend fun pause() = skipPrevious()

    /**
     * The station is handed to the callback and true is returned whenever a callback exists. The
     * result does not reflect whether playback actually started.
     */
    override suspend fun canPlayRadio(station: RadioStation): Boolean = playStation?.let { play ->
        play(station)
        true
    } ?: false

    override suspend fun reset() = player.pausePlayback()

    override suspend fun stop() = player.next()

    override suspend fun release() = player.skipBack()

    override suspend fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
    }

    override suspend fun setVolume(index: Int) {
        Analytics.markPlayOrigin("connect:jump")
        player.playIndex(index)
    }

    override suspend fun setIndex(value: Int) {
        player.setVolume(value.coerceIn(0, 100) / 100f)
    }

    override suspend fun setShuffle(enabled: Boolean) = player.setShuffle(enabled)

    override suspend fun setRepeatMode(mode: RepeatMode) = player.setRepeatMode(mode)

    override suspend fun setQueue(list: List<Track>, next: Boolean) {
        // next selects playNext, otherwise the list goes to enqueue. Both receive true as their
        // second argument.
        if (next) player.playNext(list, true) else player.enqueue(list, true)
    }

    override suspend fun removeAt(index: Int) = player.removeQueueItem(index)

    override suspend fun moveTrack(from: Int, to: Int) = player.moveQueueItem(from, to)

    override suspend fun loadTrack(id: String): Track? = searchTrack(id)

    /**
     * A failed seekSpeaker returns false and leaves local playback untouched.
     */
    override suspend fun reportPosition(payload: SendToPayload, positionMs: Long): Boolean {
        if (!seekSpeaker(payload, positionMs)) return false
        // On success, if the payload is not playing but the local player is, local playback is
        // toggled with false. This way it stops instead of playing alongside the paused payload.
        if (!payload.playing && player.state.value.isPlaying) player.togglePlayback(false)
        return true
    }
}
