/*
 * Adapts a stream of desktop playback states into (current track, isPlaying, hasRadio) triples,
 * emitting one triple for each upstream state through an anonymous collector.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlayerStateFlow(private val flow: Flow<DesktopPlaybackState>) : Flow<Triple<Track?, Boolean, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Triple<Track?, Boolean, Boolean>>) {
        flow.collect(object : FlowCollector<DesktopPlaybackState> {
            override suspend fun emit(value: DesktopPlaybackState) {
                // Nothing is deduplicated, so an equal triple is emitted again whenever any other
                // playback field changes.
                collector.emit(Triple(value.currentTrack, value.isPlaying, value.hasRadio))
            }
        })
    }
}
