/*
 * Re-exposes a track flow, passing every collected track through a TrackFilterCollector built
 * around the caller's collector.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CollectTracksFlow(
    private val flow: Flow<Track>,
) : Flow<Track> {
    override suspend fun collect(collector: FlowCollector<Track>) {
        flow.collect(TrackFilterCollector(collector))
    }
}
