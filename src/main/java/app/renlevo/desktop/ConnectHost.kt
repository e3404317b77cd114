package app.renlevo.desktop

import app.renlevo.android.api.link.PlayerControls as RemoteControls
import app.renlevo.android.api.link.RemoteSession
import app.renlevo.android.model.Track
import app.renlevo.android.model.json.SendToPayload
import app.renlevo.desktop.player.PlayerControls

/**
 * Connect on this computer ([RemoteSession.SessionListener]): while another RenleVo is picked, the
 * player's transport drives it (play, pause, next, previous, seek, volume), and what plays there
 * comes back here as a sent queue.
 */
class ConnectHost(private val vm: AppController) : RemoteSession.SessionListener {
    private var controls: RemoteControls? = null

    override fun attach(controls: RemoteControls) = vm.player.setListener(object : PlayerControls.PlaybackEngine {
        override fun isPlaying() = controls.mirror()?.playing ?: false
        override fun isMuted() = false
        override fun isLoading() = false
        override fun getPosition() = controls.mirror()?.positionMs ?: 0L
        override fun currentPosition() = getPosition()
        override fun getDuration() = controls.mirror()?.durationMs ?: 0L
        override fun setVolume(volume: Float) = controls.setVolume(volume)
        override fun stop() = if (isPlaying()) controls.pause() else controls.play()
        override fun seekTo(position: Long) = controls.seekTo(position)
        override fun onTrackChanged(track: Track) {
            val mirror = controls.mirror() ?: return
            val index = mirror.tracks.indexOfFirst { it.id == track.id }
            if (index > mirror.index) controls.skipNext() else if (index in 0 until mirror.index) controls.skipPrevious()
        }
    }).also { this.controls = controls }

    override fun detach() = vm.player.setListener(null).also { controls = null }

    /** What plays there (the controlled device, or the host of a joined session) shows here: its queue and track. */
    override fun onConnected() {
        val mirror = controls?.mirror() ?: return
        val s = vm.player.state.value
        if (mirror.tracks.isEmpty() || (s.index == mirror.index && s.queue.map { it.id } == mirror.tracks.map { it.id })) return
        vm.player.startSession(mirror.tracks, mirror.index)
    }

    override suspend fun prepareTakeover() {
        vm.castManager.disconnect()
        if (vm.jukebox.hasSource) vm.jukebox.stop(send = true)
    }

    override suspend fun pauseLocal() = vm.player.togglePlayback(false)

    override suspend fun localState(): RemoteSession.Local {
        val s = vm.player.state.value
        return RemoteSession.Local(s.queue.map { it.id }, s.index, vm.player.livePositionMs(), s.shuffleEnabled, s.repeatMode, s.isPlaying, s.radio != null, null)
    }

    override suspend fun sendTransfer(payload: SendToPayload) = vm.playSentQueue(payload)

    override fun onEvent(event: RemoteSession.SessionEvent) {
        vm.events.tryEmit(app.renlevo.desktop.playback.StatusText.describeError(event))
    }
}
