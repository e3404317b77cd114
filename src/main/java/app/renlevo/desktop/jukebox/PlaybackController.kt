/*
 * Plays the desktop queue on the server's jukebox through SubsonicApi and serves as the
 * PlaybackEngine behind PlayerControls. play loads a window of the queue's track ids into the
 * jukebox and starts a loop that polls STATUS once a second. Each status reply goes into
 * stateFlow, and the local player is stepped forward or back until its index matches the jukebox's
 * current index. When the jukebox reaches the last entry of the loaded window, the next window is
 * loaded starting at that track's place in the queue. The busy flag stops the poll loop from
 * reading status while a load or skip is in flight. Playback position is estimated as positionMs
 * plus the wall time since startedAt.
 */
package app.renlevo.desktop.jukebox

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.DelayCalculator
import app.renlevo.android.model.JukeboxCommand
import app.renlevo.android.model.JukeboxQueueWindow
import app.renlevo.android.model.JukeboxStatus
import app.renlevo.android.model.Track
import app.renlevo.desktop.player.PlayerControls
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Plays the queue through the server's jukebox and mirrors its status for the desktop player. */
class PlaybackController(
    private val scope: CoroutineScope,
    private val player: PlayerControls,
    private val apiProvider: () -> SubsonicApi?,
    private val queueProvider: () -> Pair<List<Track>, Int>,
    private val onFinished: () -> Unit,
) : PlayerControls.PlaybackEngine {
    private val sourceId = MutableStateFlow<String?>(null)
    val sourceIdFlow: StateFlow<String?> = sourceId.asStateFlow()
    private val preparing = MutableStateFlow(false)
    val preparingFlow: StateFlow<Boolean> = preparing.asStateFlow()

    /**
     * Sets preparing to the result of verifyAndSync, run on the IO dispatcher, and sets it to
     * false when no api is available.
     */
    suspend fun updatePreparing() {
        val api = apiProvider() ?: run {
            preparing.value = false
            return
        }
        preparing.value = withContext(Dispatchers.IO) { api.verifyAndSync() }
    }

    private val state = MutableStateFlow<JukeboxStatus?>(null)
    /** Latest jukebox status; null while nothing is playing through the jukebox. */
    val stateFlow: StateFlow<JukeboxStatus?> = state.asStateFlow()
    /**
     * Handle to the poll loop; startPolling replaces it and stop cancels it.
     */
    private var progressJob: Job? = null
    /**
     * Index within the loaded window, not within the full queue; queueWindow.toAbsoluteIndex
     * converts it.
     */
    private var currentIndex = 0
    private var queueWindow = JukeboxQueueWindow()
    /**
     * Hash of the queue's ids at the last successful load; onTrackChanged compares it with the
     * current queue to decide whether the loaded window can still be reused.
     */
    private var playlistHash = 0
    private val busy = AtomicBoolean(false)
    private var startedAt = 0L
    private var positionMs = 0L

    val hasSource get() = sourceId.value != null

    /**
     * Returns false when there is no api or the queue is empty. sourceId is set before loading
     * because the poll loop runs only while it is non-null. If the load fails, stop(send = false)
     * resets local state without sending any commands to the server.
     */
    suspend fun play(songId: String): Boolean {
        val api = apiProvider() ?: return false
        val (queue, index) = queueProvider()
        if (queue.isEmpty()) return false
        player.pause()
        sourceId.value = songId
        player.setListener(this)
        if (!loadQueueWindow(api, queue, index, loadGain = true)) {
            stop(send = false)
            return false
        }
        startPolling()
        onFinished()
        return true
    }

    /**
     * The launched coroutine checks sourceId again before STOP and before CLEAR, so a play that
     * starts in the meantime is not torn down by those late commands.
     */
    fun stop(send: Boolean = true) {
        progressJob?.cancel()
        progressJob = null
        sourceId.value = null
        apiProvider()?.takeIf { send }?.let { api -> scope.launch(Dispatchers.IO) {
            if (sourceId.value != null) return@launch
            runCatching { api.jukeboxControl(command = JukeboxCommand.STOP) }
            if (sourceId.value != null) return@launch
            runCatching { api.jukeboxControl(command = JukeboxCommand.CLEAR) }
        } }
        player.setListener(null)
        state.value = null
        currentIndex = 0
        queueWindow = JukeboxQueueWindow()
        playlistHash = 0
        positionMs = 0
        startedAt = 0
        onFinished()
    }

    private suspend fun refreshState(api: SubsonicApi) {
        // A null poll result leaves both state and position unchanged.
        state.value = api.pollStatus() ?: return
        updatePosition()
    }

    private suspend fun loadQueueWindow(
        api: SubsonicApi,
        queue: List<Track>,
        index: Int,
        loadGain: Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        // The hash covers every id in the queue, not only the ids in the window.
        val ids = queue.map(Track::id)
        val window = JukeboxQueueWindow.createWindow(index, ids)
        if (window.ids.isEmpty()) return@withContext false
        busy.set(true)
        try {
            // The first chunk is sent with SET, which replaces the jukebox playlist, and later
            // chunks use ADD. A null reply returns false without updating queueWindow, and the
            // finally block still clears busy.
            window.chunkIds().forEachIndexed { i, chunk ->
                api.jukeboxControl(
                    command = if (i == 0) JukeboxCommand.SET else JukeboxCommand.ADD,
                    songIds = chunk,
                ) ?: return@withContext false
            }
            queueWindow = window
            playlistHash = JukeboxQueueWindow.hashIds(ids)
            api.jukeboxControl(command = JukeboxCommand.SKIP, index = 0)
            currentIndex = 0
            if (loadGain) refreshState(api)
            true
        } finally {
            busy.set(false)
        }
    }

    private fun startPolling() {
        progressJob?.cancel()
        progressJob = scope.launch(Dispatchers.IO) {
            while (sourceId.value != null) {
                delay(1000)
                // A skipped tick still waits the full second, and the loop ends once sourceId is
                // null.
                if (sourceId.value == null || busy.get()) continue
                val api = apiProvider() ?: continue
                val st = api.jukeboxControl(command = JukeboxCommand.STATUS) ?: continue
                val wasPlaying = state.value?.playing
                state.value = st
                updatePosition()
                // onFinished fires whenever the playing flag changes, including the first reply
                // after state was null.
                if (wasPlaying != st.playing) onFinished()
                moveToIndex(st)
            }
        }
    }

    private fun updatePosition() {
        // Example: positionSeconds 42 gives positionMs 42000, and startedAt becomes the current
        // time, so that getPosition can add the time elapsed since then.
        positionMs = (state.value?.positionSeconds ?: 0) * 1000L
        startedAt = System.currentTimeMillis()
    }

    private fun moveToIndex(st: JukeboxStatus) {
        if (!st.hasCurrent) return
        if (st.currentIndex == currentIndex) return
        // Example: a local index of 2 and a jukebox index of 5 give delta 3, which calls
        // player.next() three times; a delta of -1 calls skipBack once.
        val delta = st.currentIndex - currentIndex
        currentIndex = st.currentIndex
        repeat(abs(delta)) { if (delta > 0) player.next() else player.skipBack() }
        prefetchNext()
    }

    private fun prefetchNext() {
        // Loads more only when the current entry is at the end of the loaded window.
        if (!queueWindow.isAtEnd(currentIndex)) return
        val queue = queueProvider().first
        val absolute = queueWindow.toAbsoluteIndex(currentIndex)
        // Nothing follows the last track of the queue, so no further window is loaded.
        if (absolute >= queue.lastIndex) return
        scope.launch(Dispatchers.IO) {
            val api = apiProvider() ?: return@launch
            // Status is refreshed after this load only when the jukebox was playing.
            loadQueueWindow(api, queue, absolute, state.value?.playing == true)
        }
    }

    override fun isPlaying() = state.value?.playing == true
    override fun isMuted() = true
    override fun isLoading() = true
    override fun getPosition(): Long {
        // While paused the stored position is returned unchanged; while playing, elapsed time is
        // added and clamped at zero in case the clock moved backwards.
        if (!isPlaying()) return positionMs
        return positionMs + (System.currentTimeMillis() - startedAt).coerceAtLeast(0)
    }

    /**
     * The duration is 0 when the queue index is out of range, and it is passed to DelayCalculator
     * in milliseconds.
     */
    override fun currentPosition(): Long {
        val (queue, index) = queueProvider()
        val duration = queue.getOrNull(index)?.duration ?: 0
        return DelayCalculator.adjustedDelay(
            positionMs, startedAt, System.currentTimeMillis(), isPlaying(), duration * 1000L
        )
    }
    override fun getDuration() = 0L
    override fun setVolume(volume: Float) {
        val api = apiProvider() ?: return
        scope.launch(Dispatchers.IO) {
            // Gain is clamped to the range 0..1, and a null reply keeps the previous state.
            val st = api.jukeboxControl(command = JukeboxCommand.SET_GAIN, gain = volume.coerceIn(0f, 1f))
            state.value = st ?: state.value
        }
    }
    /**
     * Toggles playback: the playing flag is flipped locally right away, then START or STOP is
     * sent, and a non-null reply overwrites the local state. Example: while playing, nextPlaying
     * is false, so STOP is sent.
     */
    override fun stop() {
        val api = apiProvider() ?: return
        val nextPlaying = !isPlaying()
        state.value = state.value?.copy(playing = nextPlaying)
            ?: JukeboxStatus(playing = nextPlaying)
        onFinished()
        scope.launch(Dispatchers.IO) {
            val st = api.jukeboxControl(command = if (nextPlaying) JukeboxCommand.START else JukeboxCommand.STOP)
            st?.let { state.value = it }
            updatePosition()
            onFinished()
        }
    }
    override fun seekTo(position: Long) {
        val api = apiProvider() ?: return
        // The position is updated locally before the server replies. The offset sent is in whole
        // seconds, so 2500 ms becomes 2.
        positionMs = position
        startedAt = System.currentTimeMillis()
        scope.launch(Dispatchers.IO) {
            val st = api.jukeboxControl(
                command = JukeboxCommand.SKIP,
                index = currentIndex,
                offset = (position / 1000L).toInt(),
            )
            st?.let { state.value = it }
        }
    }

    override fun onTrackChanged(track: Track) {
        val api = apiProvider() ?: return
        scope.launch(Dispatchers.IO) {
            val (queue, queueIndex) = queueProvider()
            if (queue.isEmpty()) return@launch
            // Falls back to the queue's current index when the track is not found in the queue.
            val targetQueueIndex = queue.indexOfFirst { it.id == track.id }.takeIf { it >= 0 } ?: queueIndex
            // The skip within the loaded window is used only when the queue's ids still hash to
            // playlistHash and the target maps to a window index; otherwise a new window is loaded
            // starting at the target.
            val target = queueWindow
                .takeIf { playlistHash == JukeboxQueueWindow.hashIds(queue.map(Track::id)) }
                ?.toWindowIndex(targetQueueIndex)
                ?.let { windowIndex ->
                    busy.set(true)
                    try {
                        val st = api.jukeboxControl(command = JukeboxCommand.SKIP, index = windowIndex)
                        st?.let { state.value = it }
                        currentIndex = windowIndex
                        positionMs = 0L
                        startedAt = System.currentTimeMillis()
                        // If the jukebox is not playing after the skip, status is polled again to
                        // refresh state and position.
                        if (state.value?.playing != true) refreshState(api)
                        windowIndex
                    } finally {
                        busy.set(false)
                    }
                }
            if (target == null) loadQueueWindow(api, queue, targetQueueIndex, true)
            onFinished()
        }
    }

    companion object
}
