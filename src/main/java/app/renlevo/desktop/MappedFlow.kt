/*
 * Each collect collects the settings flow and passes every value's playback enabled flag to the
 * collector, in the same order.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedFlow(
    private val settings: Flow<DesktopSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        settings.collect(MappedFlowCollector(collector))
}
