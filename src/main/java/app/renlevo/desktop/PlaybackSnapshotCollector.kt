/*
 * Reduces each playback state to a four-element list of queued track ids, index, radio flag and
 * playing flag, so states differing only elsewhere yield equal lists.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.FlowCollector

class PlaybackSnapshotCollector(
    private val collector: FlowCollector<List<Any>>,
) : FlowCollector<DesktopPlaybackState> {
    override suspend fun emit(value: DesktopPlaybackState) {
        collector.emit(
            listOf(
                value.queue.map { it.id },
                value.index,
                value.hasRadio,
                value.isPlaying,
            ),
        )
    }
}
