/*
 * Each collect collects the settings flow, wrapping the caller's collector so every settings value
 * arrives as the connect-diagnostics Boolean.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectDiagnosticsFlow(
    private val settings: Flow<DesktopSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        settings.collect(ConnectDiagnosticsCollector(collector))
}
