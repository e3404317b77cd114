/*
 * Passes each emitted settings value to StateApplier.applyState, one at a time as the values are
 * collected.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.scenes.StateApplier

import kotlinx.coroutines.flow.FlowCollector

internal object StateApplyCollector : FlowCollector<DesktopSettings> {
    override suspend fun emit(s: DesktopSettings) {
        StateApplier.applyState(s)
    }
}
