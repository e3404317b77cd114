/*
 * Stores each emitted Boolean in the controller's playback flag, so the most recent emission wins.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackFlagCollector(private val appController: AppController) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = appController.playbackFlag.set(value)
}
