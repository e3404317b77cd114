/*
 * Stores each emitted Boolean in the controller's discovery flag, so the most recent emission
 * wins.
 */
package app.renlevo.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class DiscoveryFlagCollector(private val appController: AppController) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = appController.discoveryFlag.set(value)
}
