/*
 * Calls the controller's connection-lost handler on each false emission, and true emissions do
 * nothing.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionLostCollector(private val appController: AppController) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) appController.handleConnectionLost()
    }
}
