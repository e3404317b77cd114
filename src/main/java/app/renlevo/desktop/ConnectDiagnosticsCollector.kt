/*
 * Maps each settings emission to whether the connect channel's key appears in its diagnostic
 * channels, and emits that Boolean downstream in the same order.
 */
package app.renlevo.desktop

import app.renlevo.android.model.diag.DiagChannel
import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectDiagnosticsCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<DesktopSettings> {
    override suspend fun emit(value: DesktopSettings) =
        downstream.emit(DiagChannel.CONNECT.key in value.diagnosticChannels)
}
