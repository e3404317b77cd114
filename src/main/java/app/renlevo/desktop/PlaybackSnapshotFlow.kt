/*
 * Turns a playback-state flow into snapshot lists by wrapping each collector in a
 * PlaybackSnapshotCollector; every collect call collects the source anew.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaybackSnapshotFlow(
    private val source: Flow<DesktopPlaybackState>,
) : Flow<List<Any>> {
    override suspend fun collect(collector: FlowCollector<List<Any>>) = source.collect(
        PlaybackSnapshotCollector(collector)
    )
}
