package app.renlevo.desktop.cast

import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.api.cast.RendererDiscovery
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppController
import app.renlevo.desktop.CastStationEndHandler
import app.renlevo.desktop.CastPlaybackStart
import app.renlevo.desktop.CastPlaybackToggle
import app.renlevo.desktop.CastQueueSend
import app.renlevo.desktop.CastTrackEndHandler
import app.renlevo.desktop.player.PlayerController
import app.renlevo.desktop.player.PlayerControls
import app.renlevo.desktop.player.RadioPlayback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Casting: the player's queue plays on a UPnP/DLNA speaker. Each track's stream reaches the
 * speaker through [CastRelay], and [UpnpControlClient] drives it; while a speaker is chosen the
 * player hands its transport here ([PlayerControls.setListener]), and a poll follows the speaker:
 * when a track it played stops at its end, the queue moves on. The speaker starts, plays, pauses and
 * takes each track through the view model's playback lambdas ([AppController.PlaybackState]'s device).
 */
class CastManager(
    private val scope: CoroutineScope,
    private val app: AppController,
    private val player: PlayerController = app.player,
    private val streamUrlFor: (Track) -> String?,
    private val discovery: RendererDiscovery = CastClientFactory.createCastClient(),
    private val upnp: UpnpControlClient = UpnpControlClient(),
    private val relay: CastRelay = CastRelay(),
) : PlayerControls.PlaybackEngine {
    /** The speakers the last scan found. */
    val devices = MutableStateFlow<List<CastDevice>>(emptyList())
    val searching = MutableStateFlow(false)
    /** The speaker the queue plays on; null while it plays on this computer. */
    val playingOn = MutableStateFlow<CastDevice?>(null)
    /** Why the last track could not be cast. */
    val error = MutableStateFlow<String?>(null)
    /** Speakers added by address, kept in the data folder; each scan asks them again. */
    val speakerStore by lazy { SpeakerStore() }

    @Volatile private var playing = false
    /** Where the speaker plays in the track, running on between polls ([AppController.castClock]). */
    val clock = CastClock()
    @Volatile private var durationMs = 0L
    /** The track handed to the speaker, and whether the speaker was seen playing it. */
    @Volatile private var castTrack: Track? = null
    private val castTrackId get() = castTrack?.id
    /** The radio station handed to the speaker, and its stream. */
    @Volatile private var castStation: Pair<RadioPlayback, String>? = null
    @Volatile private var seenPlaying = false
    private var poll: Job? = null

    suspend fun scan(): List<CastDevice> {
        searching.value = true
        return try {
            withContext(Dispatchers.IO) {
                (discovery.discoverSpeakers() + discovery.refreshSavedSpeakers(speakerStore.currentSpeakers())).distinctBy { it.udn }
            }.also { devices.value = it }
        } finally {
            searching.value = false
        }
    }

    /** The speaker named [name] (ignoring case), scanning again when the last scan did not see it. */
    suspend fun lookupCastDevice(name: String): CastDevice? =
        devices.value.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: scan().firstOrNull { it.name.equals(name, ignoreCase = true) }

    /** A speaker typed in by address (or its description's .xml link): described, saved and listed. */
    suspend fun addAddress(address: String): Boolean {
        val device = discovery.lookupSpeaker(address.trim()) ?: return false
        speakerStore.addSpeaker(device.udn, device.name, device.descriptionUrl)
        devices.value = devices.value.filter { it.udn != device.udn } + device
        return true
    }

    /** Moves playback to [device]: the current track starts there from its beginning. */
    fun connect(device: CastDevice) {
        disconnect(stopSpeaker = playingOn.value != device)
        val index = player.state.value.index
        player.togglePlayback(false)
        playingOn.value = device
        player.setListener(this)
        poll = scope.launch(Dispatchers.IO) { follow(device) }
        if (index >= 0) CastPlaybackStart(app, AppController.PlaybackState(device), System.currentTimeMillis()).let { start -> scope.launch { start(this) } }
    }

    /** The queue's track starts on [device] (still the chosen one), its clock from [now]. */
    fun startOn(device: CastDevice, now: Long) {
        if (playingOn.value != device) return
        player.playIndex(player.state.value.index)
        synchronized(clock) { clock.set(0L, now) }
    }

    /** The speaker plays on, or holds where it is. */
    fun start(device: CastDevice) { upnp.play(device) }
    fun stop(device: CastDevice) { upnp.pause(device) }

    /** Takes playback back to this computer; the speaker stops. */
    fun disconnect(stopSpeaker: Boolean = true) {
        val device = playingOn.value ?: return
        poll?.cancel()
        poll = null
        playingOn.value = null
        playing = false
        castTrack = null
        castStation = null
        player.setListener(null)
        if (stopSpeaker) scope.launch(Dispatchers.IO) { runCatching { upnp.stop(device) } }
    }

    private suspend fun follow(device: CastDevice) {
        while (scope.isActive && playingOn.value == device) {
            delay(POLL_MS)
            val transport = runCatching { upnp.getTransportInfo(device) }.getOrNull() ?: continue
            // While a track loads the speaker passes through other states; only these two tell.
            if (transport.isPlaying || transport.isPaused) playing = transport.isPlaying
            runCatching { upnp.getDeviceInfo(device) }.getOrNull()?.let { info ->
                synchronized(clock) { clock.set((info.elapsedSeconds * 1000).toLong(), if (playing) System.currentTimeMillis() else 0L) }
                info.durationSeconds?.let { durationMs = (it * 1000).toLong() }
            }
            if (transport.isPlaying) seenPlaying = true
            // The speaker stopped by itself after playing the track through: the next one goes there.
            val ended = castTrack
            val station = castStation
            if (transport.isStopped && seenPlaying && (ended != null || station != null)) {
                seenPlaying = false
                playing = false
                castTrack = null
                val state = AppController.PlaybackState(device)
                if (ended != null) CastTrackEndHandler(app, state, ended, player.state.value.index)(scope)
                // A station's stream ended on the speaker: it tunes in again, or playback ends.
                else if (station != null) CastStationEndHandler(app, state, station.first, station.second, player.state.value.index)(scope)
            }
        }
    }

    /**
     * [target], the queue's song at [index], played through on [device]: the queue's next song (the same under
     * repeat one) goes there, and the queue moves on to it; false when the speaker did not take it.
     */
    fun tryAdvance(device: CastDevice, target: Track, index: Int): Boolean {
        if (playingOn.value != device || player.state.value.index != index) return true
        val step = player.playlist.advanceAuto()
        if (!step.playing) return true.also { player.next() }
        val next = step.queue.currentTrack ?: return true
        castTrack = next
        if (!hand(device, next)) return false.also { castTrack = null }
        handedOn = next
        player.playIndex(step.queue.index)
        return true
    }

    /** The track [tryAdvance] handed to the speaker already. */
    @Volatile private var handedOn: Track? = null

    override fun onTrackChanged(track: Track) {
        val device = playingOn.value ?: return
        val handed = handedOn === track
        handedOn = null
        castStation = null
        castTrack = track
        seenPlaying = false
        playing = true
        synchronized(clock) { clock.set(0L, 0L) }
        durationMs = (track.duration ?: 0) * 1000L
        if (!handed) scope.launch(Dispatchers.IO) { CastQueueSend(app, AppController.PlaybackState(device))(this) }
    }

    override fun onStationChanged(station: RadioPlayback, url: String): Boolean {
        val device = playingOn.value ?: return false
        castTrack = null
        castStation = station to url
        seenPlaying = false
        playing = true
        synchronized(clock) { clock.set(0L, 0L) }
        durationMs = 0L
        scope.launch(Dispatchers.IO) { tuneIn(device, station, url) }
        return true
    }

    /** [box]'s stream at [remote] ended on [device], the queue at [index]: the speaker tunes in again; false when it can't. */
    fun tryAdvanceRadio(device: CastDevice, box: RadioPlayback, remote: String, index: Int): Boolean {
        if (playingOn.value != device || castStation?.first != box || player.state.value.radio != box || player.state.value.index != index) return true
        playing = true
        return tuneIn(device, box, remote)
    }

    /** Hands [station]'s stream at [url] to [device] through the relay; whether the speaker took it. */
    private fun tuneIn(device: CastDevice, station: RadioPlayback, url: String): Boolean {
        val cast = relay.prepareCast(url, device.descriptionHost)
        val shared = cast.url ?: return run { playing = false; error.value = cast.error; false }
        if (castStation?.first != station) return true
        val result = upnp.setUri(device, station.stationName, station.nowPlayingTrack.orEmpty(), shared, station.artworkUrl.orEmpty(), "RenleVo")
        if (result.ok) return true
        playing = false
        error.value = "${device.name} did not take the station: ${result.error}"
        return false
    }

    /** Hands the player's track to [device], through the relay. */
    fun sendTo(device: CastDevice) {
        castTrack?.let { hand(device, it) }
    }

    /** Hands [track] to [device] through the relay, unless a newer track took over; whether the speaker took it. */
    private fun hand(device: CastDevice, track: Track): Boolean {
        val source = streamUrlFor(track) ?: return run { playing = false; error.value = "Not signed in to a server."; false }
        val cast = relay.prepareCast(source, device.descriptionHost)
        val url = cast.url ?: return run { playing = false; error.value = cast.error; false }
        if (castTrackId != track.id) return true
        val result = upnp.setTrack(device, track, url, "RenleVo", null)
        if (result.ok) return true
        playing = false
        error.value = "${device.name} did not take the track: ${result.error}"
        return false
    }

    override fun stop() {
        val device = playingOn.value ?: return
        val play = !playing
        playing = play
        if (play) synchronized(clock) { clock.set(clock.read(), System.currentTimeMillis()) } else synchronized(clock) { clock.clear() }
        scope.launch(Dispatchers.IO) { CastPlaybackToggle(play, app, AppController.PlaybackState(device))(this) }
    }

    override fun seekTo(position: Long) {
        val device = playingOn.value ?: return
        synchronized(clock) { clock.set(position, if (playing) System.currentTimeMillis() else 0L) }
        scope.launch(Dispatchers.IO) { upnp.seekTo(device, position / 1000.0, absolute = false) }
    }

    override fun setVolume(volume: Float) {
        val device = playingOn.value ?: return
        scope.launch(Dispatchers.IO) { upnp.setVolume(device, (volume * 100).toInt()) }
    }

    override fun isPlaying() = playing
    override fun isMuted() = false
    override fun isLoading() = false
    override fun getPosition() = synchronized(clock) { clock.read() }.let { if (durationMs > 0) it.coerceAtMost(durationMs) else it }
    override fun currentPosition() = getPosition()
    override fun getDuration() = durationMs

    /** The position last seen on the speaker, and since when it plays on from there (0: held). */
    class CastClock {
        private var seenMs = 0L
        private var since = 0L
        fun set(positionMs: Long, at: Long) { seenMs = positionMs; since = at }
        fun read(now: Long = System.currentTimeMillis()) = if (since == 0L) seenMs else seenMs + (now - since)
        /** The clock holds where it is. */
        fun clear() { seenMs = read(); since = 0L }
    }

    private companion object {
        const val POLL_MS = 1_000L
    }
}
