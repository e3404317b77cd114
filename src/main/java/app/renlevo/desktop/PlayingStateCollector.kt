/*
 * Maps a flow of DesktopPlaybackState to its isPlaying flag and emits each Boolean into the
 * downstream collector.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.FlowCollector

class PlayingStateCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<DesktopPlaybackState> {
    override suspend fun emit(value: DesktopPlaybackState) {
        collector.emit(value.isPlaying)
    }

}
