package app.renlevo.desktop.cast

import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.api.cast.RendererDiscovery
import app.renlevo.android.model.Track
import app.renlevo.desktop.player.PlayerController
import app.renlevo.desktop.player.PlayerControls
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
 * when a track it played stops at its end, the queue moves on.
 */
class CastManager(
    private val scope: CoroutineScope,
    private val player: PlayerController,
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
    @Volatile private var positionMs = 0L
    @Volatile private var durationMs = 0L
    /** The track handed to the speaker, and whether the speaker was seen playing it. */
    @Volatile private var castTrackId: String? = null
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
        if (index >= 0) player.playIndex(index)
    }

    /** Takes playback back to this computer; the speaker stops. */
    fun disconnect(stopSpeaker: Boolean = true) {
        val device = playingOn.value ?: return
        poll?.cancel()
        poll = null
        playingOn.value = null
        playing = false
        castTrackId = null
        player.setListener(null)
        if (stopSpeaker) scope.launch(Dispatchers.IO) { runCatching { upnp.stop(device) } }
    }

    private suspend fun follow(device: CastDevice) {
        while (scope.isActive && playingOn.value == device) {
            delay(POLL_MS)
            val transport = runCatching { upnp.getTransportInfo(device) }.getOrNull() ?: continue
            runCatching { upnp.getDeviceInfo(device) }.getOrNull()?.let { info ->
                positionMs = (info.elapsedSeconds * 1000).toLong()
                info.durationSeconds?.let { durationMs = (it * 1000).toLong() }
            }
            // While a track loads the speaker passes through other states; only these two tell.
            if (transport.isPlaying || transport.isPaused) playing = transport.isPlaying
            if (transport.isPlaying) seenPlaying = true
            // The speaker stopped by itself after playing the track through: the next one goes there.
            if (transport.isStopped && seenPlaying && castTrackId != null) {
                seenPlaying = false
                playing = false
                castTrackId = null
                player.next()
            }
        }
    }

    override fun onTrackChanged(track: Track) {
        val device = playingOn.value ?: return
        castTrackId = track.id
        seenPlaying = false
        playing = true
        positionMs = 0L
        durationMs = (track.duration ?: 0) * 1000L
        scope.launch(Dispatchers.IO) {
            val source = streamUrlFor(track) ?: return@launch run { playing = false; error.value = "Not signed in to a server." }
            val cast = relay.prepareCast(source, device.descriptionHost)
            val url = cast.url ?: return@launch run { playing = false; error.value = cast.error }
            if (castTrackId != track.id) return@launch
            val result = upnp.setTrack(device, track, url, "RenleVo", null)
            if (result.ok) return@launch
            playing = false
            error.value = "${device.name} did not take the track: ${result.error}"
        }
    }

    override fun stop() {
        val device = playingOn.value ?: return
        val play = !playing
        playing = play
        scope.launch(Dispatchers.IO) { if (play) upnp.play(device) else upnp.pause(device) }
    }

    override fun seekTo(position: Long) {
        val device = playingOn.value ?: return
        positionMs = position
        scope.launch(Dispatchers.IO) { upnp.seekTo(device, position / 1000.0, absolute = false) }
    }

    override fun setVolume(volume: Float) {
        val device = playingOn.value ?: return
        scope.launch(Dispatchers.IO) { upnp.setVolume(device, (volume * 100).toInt()) }
    }

    override fun isPlaying() = playing
    override fun isMuted() = false
    override fun isLoading() = false
    override fun getPosition() = positionMs
    override fun currentPosition() = positionMs
    override fun getDuration() = durationMs

    private companion object {
        const val POLL_MS = 1_000L
    }
}
