/*
 * Extracts the current track, which may be null, from each playback state and forwards only that
 * to the wrapped collector.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.FlowCollector

class TrackMappingCollector(
    private val collector: FlowCollector<Track?>
) : FlowCollector<DesktopPlaybackState> {
    override suspend fun emit(value: DesktopPlaybackState) =
        collector.emit(value.currentTrack)
}
