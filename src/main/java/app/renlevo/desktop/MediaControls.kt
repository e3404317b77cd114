package app.renlevo.desktop

import app.renlevo.android.model.RepeatMode2
import app.renlevo.android.model.Track
import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.player.PlayerController
import app.renlevo.desktop.system.DBusObjectPath
import app.renlevo.desktop.system.Mpris
import app.renlevo.desktop.system.MprisCommands
import app.renlevo.desktop.system.MprisLoopMode
import app.renlevo.desktop.system.MprisPlaybackState
import app.renlevo.desktop.system.MprisPlayerState
import app.renlevo.desktop.system.MprisTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The OS media controls of the terminal client: the player exported as MPRIS on the session bus
 * (through [Mpris], which does nothing where no bus runs), its state pushed at each change and
 * the commands handed to the player by [MprisCommandHandler]. [MediaSessionBridge] is the
 * window's fuller form of the same, with covers and the Windows controls.
 */
class MediaControls(
    private val scope: CoroutineScope,
    private val player: PlayerController,
    private val titleFn: (Track) -> String,
    private val onRaise: () -> Unit,
    private val onStop: () -> Unit,
    private val onQuit: () -> Unit,
) {
    fun start() {
        val handler = MprisCommandHandler(player, onQuit, onRaise, null)
        val commands = object : MprisCommands by handler {
            override fun onStop() { handler.onStop(); onStop() }
        }
        scope.launch(Dispatchers.IO) {
            val mpris = Mpris.start(commands)
            combine(player.state, player.volume) { s, v -> toMprisState(s, v) }.collect { mpris.update(it) }
        }
    }

    private fun toMprisState(s: DesktopPlaybackState, volume: Float): MprisPlayerState = MprisPlayerState(
        playbackState = when {
            s.isPlaying -> MprisPlaybackState.PLAYING
            s.hasPlayableItem -> MprisPlaybackState.PAUSED
            else -> MprisPlaybackState.STOPPED
        },
        track = s.currentTrack?.let {
            MprisTrack(it.id, titleFn(it), listOfNotNull(it.artist), it.album, s.durationMs.takeIf { d -> d > 0 })
        },
        positionMs = s.guardedPositionMs,
        volume = volume.toDouble(),
        hasNext = s.index < s.queue.lastIndex,
        hasPrevious = s.hasCurrentTrack,
        seekable = s.canSeek && s.hasCurrentTrack,
        loop = s.repeatMode.toMprisLoopMode(),
        shuffle = s.shuffleEnabled,
        rate = s.playbackSpeed,
    )
}

/** The player's repeat mode as MPRIS names it. */
internal fun RepeatMode2.toMprisLoopMode(): MprisLoopMode = when (this) {
    RepeatMode2.OFF -> MprisLoopMode.NONE
    RepeatMode2.ONE -> MprisLoopMode.TRACK
    RepeatMode2.ALL -> MprisLoopMode.PLAYLIST
}

/** Whether this id, or the MPRIS object path made of it, names the track [id]. */
internal fun String.matchesTrackPath(id: String): Boolean = this == id || this == DBusObjectPath.trackPath(id)
