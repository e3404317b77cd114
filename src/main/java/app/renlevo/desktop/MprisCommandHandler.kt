package app.renlevo.desktop

import app.renlevo.android.model.Analytics
import app.renlevo.android.model.RepeatMode
import app.renlevo.desktop.player.PlayerController
import app.renlevo.desktop.system.HeadsetPresses
import app.renlevo.desktop.system.MprisCommands
import app.renlevo.desktop.system.MprisLoopMode
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Maps MPRIS commands onto the player. Only Play, Pause and PlayPause go through headsetPresses;
 * Stop, Next, Previous, seeking and the settings below always act at once.
 */
class MprisCommandHandler(
    private val player: PlayerController,
    private val quitAction: () -> Unit,
    private val raiseAction: () -> Unit,
    /**
     * Optional click handler for Play, Pause and PlayPause; when null those commands run directly.
     */
    private val headsetPresses: HeadsetPresses?,
) : MprisCommands {

    /**
     * Routes [action] through [headsetPresses] when present, otherwise runs it directly.
     */
    private fun pressOrRun(action: () -> Unit) {
        val presses = headsetPresses
        if (presses != null) presses.press(action) else action()
    }

    override fun onPlay() {
        // Starts playback only when not already playing.
        pressOrRun {
            Analytics.markPlayOrigin("mpris:play")
            setPlaying(true)
        }
    }

    override fun onPause() {
        // Pauses only when currently playing.
        pressOrRun { setPlaying(false) }
    }

    override fun onPlayPause() {
        // Plain toggle.
        pressOrRun {
            Analytics.markPlayOrigin("mpris:playPause")
            player.togglePlayback()
        }
    }

    override fun onStop() {
        player.stopPlayback()
    }

    override fun onNext() {
        player.next()
    }

    override fun onPrevious() {
        player.previous()
    }

    override fun onSeek(offsetMs: Long) {
        // Relative seek from the current position, clamped at zero.
        val st = player.state.value
        // Clamped only from below, so a position of 5000 ms with an offset of -8000 ms seeks to 0
        // rather than -3000.
        val target = (st.guardedPositionMs + offsetMs).coerceAtLeast(0L)
        System.err.println("RenleVo: [seek.remote] mpris Seek offset=${offsetMs}ms target=${target}ms")
        player.seekTo(target, safeCommit = false)
    }

    override fun onSetPosition(trackId: String, positionMs: Long) {
        // Applies only when the id refers to the current track.
        val cur = player.state.value.currentTrack
        val id = cur?.id
        // Ignored when there is no current track or the id does not match it, so a position meant
        // for another track is never applied here.
        if (id != null && matchesTrackPath(trackId, id)) {
            System.err.println("RenleVo: [seek.remote] mpris SetPosition target=${positionMs}ms")
            player.seekTo(positionMs, safeCommit = false)
        }
    }

    override fun onSetVolume(volume: Double) {
        // Out-of-range values are clamped rather than rejected, so 1.5 becomes 1.0 and -0.2
        // becomes 0.0.
        player.setVolume(volume.toFloat().coerceIn(0f, 1f))
    }

    override fun onSetLoop(mode: MprisLoopMode) {
        // At most RepeatMode.entries.size cycles to reach the target mode.
        repeat(RepeatMode.entries.size) {
            // Checked before cycling, so a mode that already matches causes no change. If no
            // repeat mode maps to the target, the loop stops after entries.size cycles.
            if (player.state.value.repeatMode.toMprisLoopMode() == mode) return
            player.cycleRepeat()
        }
    }

    override fun onSetShuffle(shuffle: Boolean) {
        // Toggles only on a mismatch, so repeating the same request leaves shuffle unchanged.
        if (player.state.value.shuffleEnabled != shuffle) player.toggleShuffle()
    }

    override fun onQuit() = quitAction()
    override fun onRaise() = raiseAction()

    override fun onOpenUri(uri: String) {
        // Not supported; intentionally a no-op.
    }

    // Toggles playback only when the current state differs from the target.
    private fun setPlaying(shouldPlay: Boolean) {
        if (player.state.value.isPlaying != shouldPlay) player.togglePlayback()
    }

}
