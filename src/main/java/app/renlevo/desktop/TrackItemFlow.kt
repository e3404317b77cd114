/*
 * Maps a playback-state flow to current tracks by wrapping each collector in a TrackItemCollector;
 * every collect call collects the source again.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.desktop.player.DesktopPlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrackItemFlow(
    private val source: Flow<DesktopPlaybackState>,
) : Flow<Track?> {
    override suspend fun collect(collector: FlowCollector<Track?>) = source.collect(
        TrackItemCollector(collector),
    )
}
