/*
 * Forwards each Boolean flag to ConnectionState.setActive through a singleton collector that keeps
 * no state.
 */
package app.renlevo.desktop

import app.renlevo.desktop.cast.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

private object ScrobbleFlagCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        ConnectionState.setActive(value)
    }
}
