package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerTransitionCollector(
    private val appController: AppController,
) : FlowCollector<DesktopPlaybackState> {
    /**
     * Starts false, so the first state can never be reported as stopped.
     */
    private var wasPlaying = false

    // Reports each state, flagging the step from playing to not playing.
    override suspend fun emit(value: DesktopPlaybackState) {
        // Read before overwriting, or the playing-to-stopped step would never be seen.
        val prev = wasPlaying
        wasPlaying = value.isPlaying
        appController.handlePlayerTransition(value, stopped = prev && !value.isPlaying)
    }
}
