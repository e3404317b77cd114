/*
 * Passes every playback state on to the controller, first marking playback active whenever the
 * state is playing.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerStateCollector(
    private val appController: AppController,
) : FlowCollector<DesktopPlaybackState> {
    override suspend fun emit(value: DesktopPlaybackState) {
        // States that are not playing never clear the active mark here.
        if (value.isPlaying) appController.setPlaybackActive(true)
        appController.updatePlayerState(value)
    }
}
