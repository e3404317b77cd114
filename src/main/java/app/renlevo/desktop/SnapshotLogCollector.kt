/*
 * Logs a snapshot of every settings value the flow emits through SnapshotLogger.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings

import kotlinx.coroutines.flow.FlowCollector

private object SnapshotLogCollector : FlowCollector<DesktopSettings> {
    override suspend fun emit(s: DesktopSettings) {
        SnapshotLogger.logSnapshot(s.snapshot())
    }
}
