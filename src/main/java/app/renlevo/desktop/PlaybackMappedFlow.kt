/*
 * Each collect collects the settings flow through a playback-mapping collector, so the caller
 * receives the playback enabled flag for every settings value.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackMappedFlow(
    private val settings: Flow<DesktopSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        settings.collect(PlaybackMappedCollector(collector))
}
