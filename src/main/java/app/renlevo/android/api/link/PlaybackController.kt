/*
 * Answers remote playback requests by reading a snapshot from the ConnectPlayback api, turning it
 * into a ConnectState, and translating each PlaybackAction into api calls. buildState pages the
 * queue into a visible window and records that window's start and length in two volatile fields.
 * sendRequest rebuilds the state first, so relative indices from a client resolve against the
 * freshest window. While the snapshot reports radio, the window is empty and every queue operation
 * is rejected.
 */
package app.renlevo.android.api.link

import app.renlevo.android.api.ConcurrentMapper
import app.renlevo.android.model.Analytics
import app.renlevo.android.model.Track
import app.renlevo.android.model.connect.ConnectQueueItem
import app.renlevo.android.model.connect.ConnectStation
import app.renlevo.android.model.connect.ConnectState
import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.IndexOps
import app.renlevo.android.model.connect.ItemMark
import app.renlevo.android.model.connect.PlaybackAction
import app.renlevo.android.model.connect.PlaybackState
import app.renlevo.android.model.connect.VersionTracker
import java.util.concurrent.CancellationException

class PlaybackController(private val api: ConnectPlayback) : RequestHandler {
    /**
     * Receives the window's track ids and start on each buildState call and returns the value sent
     * as queueRev.
     */
    private val queue = VersionTracker()

    /**
     * Absolute queue index where the visible window begins; it is reset to 0 in radio mode.
     */
    @Volatile
    private var currentIndex = 0

    /**
     * Length of the last visible window; relative indices must be below it.
     */
    @Volatile
    private var queueSize = 0

    override suspend fun fetchStatus(): ConnectState = buildState(api.getSnapshot())

    /**
     * A null result means the item was accepted.
     */
    override suspend fun sendUpdate(item: ItemMark): ErrorCode? = if (api.canHandle(item)) null
        else ErrorCode.UNSUPPORTED

    /**
     * Validation comes first, and the play origin is recorded before the api call, even if the
     * station then proves unsupported.
     */
    override suspend fun sendControl(station: ConnectStation): ErrorCode? {
        if (!station.isValid) return ErrorCode.MALFORMED
        Analytics.markPlayOrigin("connectRemote:playRadio")
        return if (api.canPlayRadio(station.toRadioStation)) null
            else ErrorCode.UNSUPPORTED
    }

    override suspend fun sendRequest(action: PlaybackAction): ErrorCode? {
        // One snapshot serves both the state refresh and the radio checks below, so they agree.
        val snapshot = api.getSnapshot()
        // Refreshes the visible queue window before relative indices are resolved.
        buildState(snapshot)
        // Copied into locals so that one request uses a single window even if another buildState
        // runs meanwhile.
        val start = currentIndex
        val size = queueSize
        return when (action) {
            PlaybackAction.Play -> { api.skipNext(); null }
            PlaybackAction.Pause -> { api.skipPrevious(); null }
            PlaybackAction.Toggle -> { api.play(); null }
            // Radio playback is reset, while queue playback is only paused.
            PlaybackAction.Stop -> { if (snapshot.isRadio) api.reset() else api.pause(); null }
            PlaybackAction.Next -> { api.stop(); null }
            PlaybackAction.Previous -> { api.release(); null }
            is PlaybackAction.Seek -> { api.seekTo(action.positionMs); null }
            is PlaybackAction.Volume -> { api.setIndex(action.volume); null }
            is PlaybackAction.Shuffle -> { api.setShuffle(action.on); null }
            is PlaybackAction.SetRepeat -> { api.setRepeatMode(action.mode); null }
            is PlaybackAction.Jump -> {
                if (snapshot.isRadio) ErrorCode.RADIO else {
                    val target = toQueueIndex(size, start, action.index)
                        ?: return ErrorCode.MALFORMED
                    api.setVolume(target); null
                }
            }
            is PlaybackAction.QueueInsert -> {
                if (snapshot.isRadio) return ErrorCode.RADIO
                // Cancellation is rethrown so coroutine cancellation still propagates, and any
                // other failure drops just that id, so a partial load still inserts the tracks
                // that did load.
                val tracks = ConcurrentMapper.mapConcurrently(action.ids) { id: String ->
                    try {
                        api.loadTrack(id)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }.filterNotNull()
                // FAILED only when no id could be loaded.
                if (tracks.isEmpty()) return ErrorCode.FAILED
                api.setQueue(tracks, action.next); null
            }
            is PlaybackAction.QueueRemove -> {
                if (snapshot.isRadio) return ErrorCode.RADIO
                val mapped = action.indices.map { item ->
                    toQueueIndex(size, start, item.toInt()) ?: return ErrorCode.MALFORMED
                }
                // The clamp keeps the playing index in range, and an empty queue gives coerceIn(0,
                // 0), which is 0.
                val current = snapshot.index.coerceIn(0, maxOf(0, snapshot.queue.size - 1))
                IndexOps.validIndicesExcept(mapped, current, snapshot.queue.size)
                    .forEach { index -> api.removeAt(index) }
                null
            }
            is PlaybackAction.QueueMove -> {
                if (snapshot.isRadio) return ErrorCode.RADIO
                val from = action.from.map { item ->
                    toQueueIndex(size, start, item.toInt()) ?: return ErrorCode.MALFORMED
                }
                // The target may equal size, meaning after the last visible item; with start 10
                // and size 5, a target of 5 becomes absolute 15.
                if (action.to !in 0..size) return ErrorCode.MALFORMED
                val order = IndexOps.reinsertAt(snapshot.queue.size, from, start + action.to)
                    ?: return ErrorCode.MALFORMED
                // The reordering from reinsertAt is turned into from/to pairs and applied one
                // moveTrack call at a time.
                IndexOps.computeMoves(order).forEach { (a, b) -> api.moveTrack(a, b) }
                null
            }
            is PlaybackAction.Transfer ->
                if (!api.reportPosition(action.payload, System.currentTimeMillis())) ErrorCode.FAILED else null
        }
    }

    private fun buildState(snapshot: ConnectPlayback.PlaybackSnapshot): ConnectState {
        // Times are clamped to 0..86,400,000 ms, which is 24 hours.
        val position = snapshot.positionMs.coerceIn(0, 24 * 60 * 60_000L)
        val duration = snapshot.durationMs.coerceIn(0, 24 * 60 * 60_000L)
        val now = System.currentTimeMillis()
        // An empty radio window sets queueSize to 0, so later relative indices all fail
        // toQueueIndex and give MALFORMED.
        if (snapshot.isRadio) {
            val version = queue.update(emptyList(), 0)
            currentIndex = 0
            queueSize = 0
            return ConnectState(
                status = if (snapshot.isPlaying) PlaybackState.PLAYING else PlaybackState.PAUSED,
                positionMs = position,
                durationMs = duration,
                index = 0,
                shuffle = snapshot.shuffle,
                repeatMode = snapshot.repeat,
                volume = snapshot.volume.coerceIn(0, 100),
                radio = true,
                queueRev = version,
                queue = emptyList(),
                sentAtMs = now
            ).withStation(snapshot.currentStationId, snapshot.currentStationName)
        } else {
            // The window supplies its start, its items and the current item's index within it.
            val window = ConnectState.pageAround(snapshot.queue, snapshot.index)
            val items = window.items.map(::toQueueItem)
            val version = queue.update(items.map { it.id }, window.start)
            currentIndex = window.start
            queueSize = items.size
            return ConnectState(
                status = when {
                    // An empty queue reports IDLE with zero position and duration, and null rating
                    // and starred.
                    snapshot.queue.isEmpty() -> PlaybackState.IDLE
                    snapshot.isPlaying -> PlaybackState.PLAYING
                    else -> PlaybackState.PAUSED
                },
                positionMs = if (snapshot.queue.isEmpty()) 0 else position,
                durationMs = if (snapshot.queue.isEmpty()) 0 else duration,
                queueRev = version,
                queue = items,
                index = window.index,
                shuffle = snapshot.shuffle,
                repeatMode = snapshot.repeat,
                volume = snapshot.volume.coerceIn(0, 100),
                radio = false,
                sentAtMs = now,
                rating = if (snapshot.queue.isEmpty()) null else snapshot.currentTrackIndex?.coerceIn(0, 5),
                starred = if (snapshot.queue.isEmpty()) null else snapshot.currentIsFavorite
            )
        }
    }

    // Maps an index relative to the visible queue window to an absolute queue index.
    private fun toQueueIndex(queueSize: Int, currentIndex: Int, index: Int): Int? {
        // With queueSize 5 and currentIndex 10, index 3 maps to 13, while index 5 or -1 gives
        // null.
        if (index !in 0 until queueSize) return null
        return currentIndex + index
    }

    companion object {
        /**
         * Duration is multiplied by 1000, from seconds to milliseconds, and a null duration stays
         * null.
         */
        fun toQueueItem(track: Track) = ConnectQueueItem(
            id = track.id,
            title = track.title,
            artist = track.artist,
            album = track.album,
            albumId = track.albumId,
            artistId = track.artistId,
            coverArtId = track.coverArtId,
            durationMs = track.duration?.times(1000)
        )
    }
}
