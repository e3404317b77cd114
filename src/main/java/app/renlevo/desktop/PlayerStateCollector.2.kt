package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.FlowCollector

private class PlayerStateCollector(
    private val controller: AppController,
) : FlowCollector<DesktopPlaybackState> {
    override suspend fun emit(value: DesktopPlaybackState) {
        // Forwards each playback state to the controller, in upstream emission order.
        controller.updatePlayerState(value)
    }
}
