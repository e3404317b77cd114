/*
 * Reduces each settings emission to its playback enabled flag and emits it downstream, suspending
 * until the downstream collector returns.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.FlowCollector

internal class MappedFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<DesktopSettings> {
    override suspend fun emit(value: DesktopSettings) = downstream.emit(value.playback.isEnabled)
}
