/*
 * Forwards the current track of every incoming playback state, nulls and repeats included, since
 * nothing is filtered or deduplicated.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.FlowCollector

class TrackItemCollector(
    private val collector: FlowCollector<Track?>,
) : FlowCollector<DesktopPlaybackState> {
    override suspend fun emit(value: DesktopPlaybackState) {
        collector.emit(value.currentTrack)
    }
}
